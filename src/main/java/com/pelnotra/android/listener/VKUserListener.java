/*
 * VKUser callbacks: item clicks pass the list and the chosen user, while action clicks pass the
 * VKUserAdapter, the user and its position.
 */
package com.pelnotra.android.listener;

import com.pelnotra.android.adapter.VKUserAdapter;
import com.pelnotra.android.model.VKUser;

import java.util.List;

public interface VKUserListener {
    void onVKUserItemClickListener(List<VKUser> vkUsers, VKUser vkUser);
    void onVKUserActionClickListener(VKUserAdapter adapter, VKUser vkUser, int position);
}
