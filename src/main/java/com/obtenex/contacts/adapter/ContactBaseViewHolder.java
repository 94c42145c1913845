/*
 * Caches the child views of each contact row layout, so an adapter looks them up once, when a row
 * is inflated, and not on every bind. Each holder's constructor runs findViewById with the ids of
 * one layout. The adapters store the holder on the row under the R.id.TAG_VIEW_HOLDER key and read
 * it back when the row is recycled. A holder built on a view of another layout gets null for each
 * id that layout lacks.
 */
package com.obtenex.contacts.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.R;

class ContactBaseViewHolder
{
    static class ContactSectionViewHolder
    {
        TextView sectionView;

        ContactSectionViewHolder(View v)
        {
            sectionView = v.findViewById(R.id.contacts_section_header);
        }
    }

    /**
     * Used by ContactBookAdapter with row_contact_with_menu; the two buttons take the dial and
     * chat listeners set on each bind.
     */
    static class ContactWithMenuViewHolder
    {
        TextView nameView;
        TextView usernameView;
        ImageView avatarView;
        Button callButton;
        Button chatButton;

        ContactWithMenuViewHolder(View v)
        {
            nameView = v.findViewById(R.id.view_name);
            usernameView = v.findViewById(R.id.username_view);
            avatarView = v.findViewById(R.id.view_avatar);
            callButton = v.findViewById(R.id.button_call);
            chatButton = v.findViewById(R.id.button_chat);
        }
    }

    static class ContactViewHolder
    {
        TextView nameView;
        TextView usernameView;
        ImageView avatarView;

        ContactViewHolder(View v)
        {
            nameView = v.findViewById(R.id.view_name);
            usernameView = v.findViewById(R.id.username_view);
            avatarView = v.findViewById(R.id.view_avatar);
        }
    }

    /**
     * Used by ContactCallAdapter; peerToPeerView is only shown or hidden there, never given an
     * image.
     */
    static class CallParticipantViewHolder
    {
        TextView nameView;
        ImageView avatarView;
        TextView serverCodeView;
        ImageView peerToPeerView;

        CallParticipantViewHolder(View v)
        {
            nameView = v.findViewById(R.id.view_name);
            avatarView = v.findViewById(R.id.view_avatar);
            serverCodeView = v.findViewById(R.id.view_code);
            peerToPeerView = v.findViewById(R.id.view_peer_to_peer);
        }
    }

    static class ContactMultiChoiceViewHolder
    {
        TextView nameView;
        TextView usernameView;
        ImageView avatarView;
        CheckBox checkBox;

        ContactMultiChoiceViewHolder(View v)
        {
            nameView = v.findViewById(R.id.view_name);
            usernameView = v.findViewById(R.id.username_view);
            avatarView = v.findViewById(R.id.view_avatar);
            checkBox = v.findViewById(R.id.view_checkbox);
        }
    }


}
