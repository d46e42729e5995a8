/*
 * Shows VKUser items in a RecyclerView with a horizontal or vertical layout chosen once from a
 * constructor flag. Each bind sets the title, loads the cover with Glide from a parsed URI with a
 * default artist icon as placeholder, hides the action icon and wires a click that passes the full
 * list and the tapped user to the VKUserListener. Adapter positions equal list indexes, and the
 * fast-scroll bubble shows the first character of the title at a position.
 */
package com.pelnotra.android.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelnotra.android.R;
import com.pelnotra.android.helper.VKHelper;
import com.pelnotra.android.listener.BubbleTextGetterListener;
import com.pelnotra.android.listener.VKUserListener;
import com.pelnotra.android.model.VKUser;

import java.util.List;

public class VKUserAdapter extends RecyclerView.Adapter<VKUserAdapter.ViewHolder> implements BubbleTextGetterListener {
    private final VKUserListener listener;

    private List<VKUser> vkUserList;
    private Activity context;
    private boolean isHorizontal;
    private final VKHelper helper;

    public VKUserAdapter(Activity context, List<VKUser> vkUserList, VKUserListener listener, boolean isHorizontal) {
        this.vkUserList = vkUserList;
        this.context = context;
        this.listener = listener;
        this.isHorizontal = isHorizontal;
        this.helper = VKHelper.getInstance(context);
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The flag is fixed per adapter, so every row uses the same layout and view type.
        if (isHorizontal) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_user_horizontal, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_user_vertical, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {

        // currentUser is reassigned on every bind because holders are recycled; the click handler
        // reads it at click time. listener must be non-null for taps, as it is called without a
        // check.
        holder.currentUser = vkUserList.get(position);

        holder.userTitle.setText(holder.currentUser.getTitle());

        // ic_def_artist shows while the cover loads; getCover must be non-null, since Uri.parse
        // throws on null.
        Glide.with(context).load(Uri.parse(holder.currentUser.getCover()))
                .centerInside()
                .skipMemoryCache(false)
                .placeholder(R.drawable.ic_def_artist)
                .into(holder.userCover);

        // user Listener
        holder.user.setOnClickListener(view -> listener.onVKUserItemClickListener(vkUserList, holder.currentUser));

        holder.userAction.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return (vkUserList != null) ? vkUserList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (vkUserList == null || vkUserList.size() == 0)
            return "";

        // The char is boxed into a Character and unboxed for isDigit; a title starting with a
        // digit, such as "9 Lives", gives "#".
        Character ch = vkUserList.get(pos).getTitle().charAt(0);

        if (Character.isDigit(ch)) {
            return "#";
        } else {
            return Character.toString(ch);
        }

    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout user;
        private final TextView userTitle;
        private final ImageView userCover;
        private final ImageView userAction;
        private VKUser currentUser;

        ViewHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.user);
            userTitle = itemView.findViewById(R.id.user_title);
            userCover = itemView.findViewById(R.id.user_cover);
            userAction = itemView.findViewById(R.id.user_action);
        }
    }
}
