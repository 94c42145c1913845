/*
 * Caches the views of one recent-call row, namely the name, time and avatar, a nested RecyclerView
 * for call-type icons, and the call and chat buttons, so each view is looked up by id only once
 * per row view.
 */
package com.obtenex.call.recent;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.R;

class RecentCallViewHolder {
    TextView nameView;
    TextView timeView;
    ImageView avatarView;
    RecyclerView callTypesListView;
    Button callButton;
    Button chatButton;

    RecentCallViewHolder(View view) {
        nameView = view.findViewById(R.id.name);
        timeView = view.findViewById(R.id.time);
        avatarView = view.findViewById(R.id.view_avatar);
        // The view with id type_icon is a RecyclerView, not a single image.
        callTypesListView = view.findViewById(R.id.type_icon);
        callButton = view.findViewById(R.id.call);
        chatButton = view.findViewById(R.id.chat);
    }
}
