/*
 * Caches the views of one chat list row, looking each up once by id, so that code in the same
 * package can fill the row without repeated lookups.
 */
package com.obtenex.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obtenex.R;

import io.renmefen.emoji.EmojiTextView;

public class ChatListViewHolder {
    CardView cardAvatarView;
    TextView nameView;
    TextView timeView;
    EmojiTextView lastMessageView;
    TextView unreadCounterView;
    ImageView avatarView;
    ImageView statusView;

    /**
     * rowView is expected to come from a layout containing all seven ids. Each field keeps
     * whatever findViewById returns, cast to the expected view type.
     */
    public ChatListViewHolder(View rowView) {
        nameView = (TextView) rowView.findViewById(R.id.name);
        timeView = (TextView) rowView.findViewById(R.id.time);
        lastMessageView = (EmojiTextView) rowView.findViewById(R.id.last_message);
        unreadCounterView = (TextView) rowView.findViewById(R.id.unread_counter);
        avatarView = (ImageView) rowView.findViewById(R.id.view_avatar);
        statusView = (ImageView) rowView.findViewById(R.id.chat_status);
        cardAvatarView = (CardView) rowView.findViewById(R.id.card_view_avatar);
    }
}
