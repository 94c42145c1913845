/*
 * Backs a contact list with two row types, letter section headers and contact rows, over the items
 * the base adapter holds. getView picks the layout by getItemViewType and reuses a recycled view
 * with the holder stored under TAG_VIEW_HOLDER. Because two view types are declared, ListView
 * hands back only a recycled view of the same type, so the holder casts match. Avatars go through
 * the base adapter's setCellAvatar.
 */
package com.obtenex.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenex.R;

/**
 * Plain contact list with letter sections; the host handles a tap on a contact row.
 */
public class ContactSingleChoiceAdapter extends ContactBaseAdapter
{
    /**
     * The values must lie from 0 to getViewTypeCount() - 1, since ListView keeps its recycled
     * views by type.
     */
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_CONTACT_SECTION = 1;

    public ContactSingleChoiceAdapter(IContactBaseAdapter iContact)
    {
        super(iContact);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Any item that is not a section cell is treated as a contact and is cast to ContactCell
        // in getView.
        return (getItem(position) instanceof ContactBaseCell.ContactSectionCell) ? TYPE_CONTACT_SECTION : TYPE_CONTACT;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        if (getItemViewType(i) == TYPE_CONTACT_SECTION)
        {
            ContactBaseViewHolder.ContactSectionViewHolder sectionViewHolder;
            if (view == null)
            {
                view = inflater.inflate( R.layout.row_contact_section, viewGroup, false );
                sectionViewHolder = new ContactBaseViewHolder.ContactSectionViewHolder(view);
                view.setTag(R.id.TAG_VIEW_HOLDER, sectionViewHolder);
            }
            else
                sectionViewHolder = (ContactBaseViewHolder.ContactSectionViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);

            // Section rows show only the letter in the cell's name.
            sectionViewHolder.sectionView.setText(((ContactBaseCell.ContactSectionCell) getItem(i)).name);
            // A clickable header consumes its taps, so the host's item listener sees contacts only.
            view.setClickable( true );
            return view;
        }

        // The row with menu shows name, username and avatar; its button panel stays hidden.
        ContactBaseViewHolder.ContactViewHolder contactViewHolder;
        if (view == null)
        {
            view = inflater.inflate( R.layout.row_contact_with_menu, viewGroup, false );
            contactViewHolder = new ContactBaseViewHolder.ContactViewHolder(view);
            view.setTag(R.id.TAG_VIEW_HOLDER, contactViewHolder);
        }
        else
            contactViewHolder = (ContactBaseViewHolder.ContactViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);

        ContactBaseCell.ContactCell contactCell = (ContactBaseCell.ContactCell) getItem( i );
        contactViewHolder.nameView.setText(contactCell.name);
        contactViewHolder.usernameView.setText(contactCell.username);
        // The username is passed along with the path, for the base adapter to use when choosing
        // the avatar.
        setCellAvatar(contactCell.username, contactCell.avatarPath, contactViewHolder.avatarView);

        return view;
    }
}
