package com.pelnotra.android.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps a list's adapter among a playlist holder's observers only while the list is in a window.
 * The holders are singletons and keep their observers, so the adapter leaves when its list leaves
 * the window (its screen closed) or takes another adapter, and joins again, rebinding the rows it
 * missed, when the list is shown.
 */
public class ListWindowObserver<A extends RecyclerView.Adapter<?> & Observer> implements View.OnAttachStateChangeListener {

    private final Observable holder;
    private final A adapter;

    public ListWindowObserver(Observable holder, A adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    /** Called from the adapter's onAttachedToRecyclerView. */
    public void attach(@NonNull RecyclerView list) {
        list.addOnAttachStateChangeListener(this);
    }

    /** Called from the adapter's onDetachedFromRecyclerView. */
    public void detach(@NonNull RecyclerView list) {
        list.removeOnAttachStateChangeListener(this);
        holder.deleteObserver(adapter);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        holder.addObserver(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        holder.deleteObserver(adapter);
    }
}
