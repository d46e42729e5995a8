/*
 * Shows the folder tree under the internal storage path in a vertical list with an optional fast
 * scroller. onCreateView resolves the path through Helper and sets up the list, but the adapter
 * itself is built later, when isVisibleToUser finds it missing. That build runs in an AsyncTask,
 * which checks storage permission and creates the adapter on a worker thread, then hands the
 * result to the list on the main thread. The host activity must implement FolderListener, which
 * each adapter receives, and the fragment stays registered on EventBus between onStart and onStop.
 */
package com.pelnotra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnotra.android.R;
import com.pelnotra.android.adapter.LocalFolderAdapter;
import com.pelnotra.android.helper.Helper;
import com.pelnotra.android.listener.FolderListener;
import com.pelnotra.android.model.Data;
import com.pelnotra.android.view.FastScroller;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalFoldersFragment extends BaseFragment implements View.OnClickListener{


    private static final String TAG = LocalFoldersFragment.class.getSimpleName();

    /**
     * The host activity, cast in onAttach and cleared in onDetach; it is handed to each adapter
     * built in getLocalFolders.
     */
    private FolderListener listener;
    private SharedPreferences pref;
    private RecyclerView recyclerView;
    private LocalFolderAdapter localFolderAdapter;
    private Helper helper;
    private FastScroller fastScroller;
    private String path;

    public LocalFoldersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helper = Helper.getInstance(getActivity());
        // Read once here so getLocalFolders can open the folder later without another Helper call.
        path = helper.getInternalStoragePath();
        View rootView = inflater.inflate(R.layout.lay_frag_local_folders_dark, container, false);
        initComponents(rootView);
        setOnClickListeners();
        return rootView;
    }

    private void setOnClickListeners(View... views){
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void initComponents(View root){
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        recyclerView = root.findViewById(R.id.rv_local_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The "fast_scroll" preference defaults to true, so the scroller shows unless it was
        // turned off.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll",true) ? View.VISIBLE : View.GONE);
    }

    private void getLocalFolders(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Without read and write permission no adapter is made, so localFolderAdapter
                // stays null and the next isVisibleToUser call tries the load again.
                if(helper.isReadAndWriteExternalPermissionGranted()) {
                    File dir = new File(path);
                    localFolderAdapter = new LocalFolderAdapter(getActivity(), dir, listener);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread; when permission was missing this sets a null adapter,
                // and the null check below skips the refresh.
                recyclerView.setAdapter(localFolderAdapter);
                registerForContextMenu(recyclerView);
                if(localFolderAdapter != null){
                    localFolderAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if an already registered subscriber registers again, so a repeated
        // onStart returns here instead.
        if (EventBus.getDefault().isRegistered(this)) return;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FolderListener) {
            listener = (FolderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FolderListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            default:
                break;
        }
    }

    @Override
    public void isVisibleToUser() {
        // A null adapter means no load has yet finished with permission granted; once one exists
        // the folders are not reloaded on later calls.
        if(localFolderAdapter == null){
            getLocalFolders();
        }
        // Reapplied on each visibility so a changed "fast_scroll" setting shows without rebuilding
        // the view; the null check covers a call before onCreateView has found the scroller.
        if(fastScroller != null){
            fastScroller.setVisibility(pref.getBoolean("fast_scroll",true) ? View.VISIBLE : View.GONE);
        }
    }
}
