/*
 * Backs a ListView of chat rows. getView reuses row views through a holder stored under
 * TAG_VIEW_HOLDER and fills it from the ChatListCell at that position. setAvatar picks a loaded
 * picture or a default icon, with tint colours from the MainInterface. update only swaps the list;
 * the view shows the new rows after notifyDataSetChanged.
 */
package com.obtenex.chat;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Chat list rows: avatar, name, time, last message, unread count and a muted mark.
 */
class ChatListAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes the owner makes to this list appear on the next getView.
     */
    private ArrayList<ChatListCell> cells;
    private MainInterface iMain;

    ChatListAdapter(ArrayList<ChatListCell> cells, MainInterface iMain) {
        this.cells = cells;
        this.iMain = iMain;
    }

    public void update(ArrayList<ChatListCell> cells) {
        this.cells = cells;
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with a chat across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatListViewHolder holder;
        // A holder is made once per inflated row and stored on the view, so a recycled row skips
        // the view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_cell, parent, false);
            holder = new ChatListViewHolder(convertView);
            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
        } else {
            holder = (ChatListViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        ChatListCell cell = cells.get(position);
        holder.nameView.setText(cell.name);
        holder.timeView.setText(cell.date);
        holder.lastMessageView.setText(cell.lastMessage);
        // The count is set even when hidden; 0 hides the badge.
        holder.unreadCounterView.setText(String.valueOf(cell.unread));
        holder.unreadCounterView.setVisibility(cell.unread > 0 ? View.VISIBLE : View.GONE);
        holder.statusView.setVisibility(cell.isMuted ? View.VISIBLE : View.GONE);
        setAvatar(cell, holder.avatarView);
        return convertView;
    }

    /**
     * A stored picture is loaded round; otherwise a default icon, tinted per user or per group.
     */
    private void setAvatar(ChatListCell cell, ImageView avatarView) {
        Picasso picasso = Picasso.with(avatarView.getContext());
        // A recycled row may still wait for the picture of the row it showed before.
        picasso.cancelRequest(avatarView);
        // A recycled row may carry the tint of its earlier chat, which would colour a loaded
        // picture.
        avatarView.setColorFilter(null);
        // A system chat that is not a group always gets the default avatar, whatever its icon.
        if (cell.isSystemChat && !cell.isGroupChat) {
            avatarView.setImageResource(R.drawable.ic_default_avatar);
        } else if (cell.icon != null && Utilities.fileExists(cell.icon)) {
            picasso.load(new File(cell.icon))
                    .resize(UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_contact)
                    .transform(new CircleTransformation(UIMessage.avatar_dimen_small))
                    .into(avatarView);
        } else if (cell.isGroupChat) {
            avatarView.setImageResource(R.drawable.ic_default_group_contact);
            // Group tints are keyed by chat id and contact tints by username, so the same chat or
            // user keeps the same colour.
            avatarView.setColorFilter(iMain.getAvatarColorFilter(cell.chatId), PorterDuff.Mode.SRC_IN);
        } else if (cell.unknownContact) {
            // The unknown-contact icon is left untinted.
            avatarView.setImageResource(R.drawable.ic_unknown_contact);
        } else {
            avatarView.setImageResource(R.drawable.ic_default_contact);
            avatarView.setColorFilter(iMain.getAvatarColorFilter(cell.username), PorterDuff.Mode.SRC_IN);
        }
    }
}
