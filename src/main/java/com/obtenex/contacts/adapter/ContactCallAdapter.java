/*
 * Shows the participants of a call with one row layout: name, server code, avatar and a
 * peer-to-peer marker. Every cell must be a CallContactCell, since getView casts without checking.
 */
package com.obtenex.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenex.R;

public class ContactCallAdapter extends ContactBaseAdapter
{
    private LayoutInflater inflater;

    public ContactCallAdapter(Context context, IContactBaseAdapter iContact)
    {
        super(iContact);
        // The inflater is taken once from the constructor context and reused for every row.
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getViewTypeCount()
    {
        // One type, matching the base getItemViewType, which returns 0 for every position.
        return 1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        ContactBaseViewHolder.CallParticipantViewHolder participantViewHolder;
        if (convertView == null)
        {
            convertView = inflater.inflate( R.layout.row_call_screen, viewGroup, false );
            participantViewHolder = new ContactBaseViewHolder.CallParticipantViewHolder(convertView);
            convertView.setTag(R.id.TAG_VIEW_HOLDER, participantViewHolder);
        }
        else
        {
            participantViewHolder = (ContactBaseViewHolder.CallParticipantViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        ContactBaseCell.CallContactCell contactCell = (ContactBaseCell.CallContactCell) getItem( i );

        participantViewHolder.nameView.setText(contactCell.name);
        participantViewHolder.serverCodeView.setText(contactCell.serverCode);
        setCellAvatar(contactCell.username, contactCell.avatarPath, participantViewHolder.avatarView);
        // Set both ways on each bind, because a recycled row may still show the previous
        // participant's marker.
        participantViewHolder.peerToPeerView.setVisibility(contactCell.isPeerToPeer? View.VISIBLE : View.GONE);

        return convertView;
    }
}
