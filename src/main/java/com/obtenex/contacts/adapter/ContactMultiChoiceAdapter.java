/*
 * Lists contacts, each with a checkbox, grouped under section headers. The check state is kept
 * outside the cells, in a list indexed by row position. setCellsCount must size that list to the
 * cell count before the list draws, setCheckState updates one entry, and getView reads the entry
 * for each contact row. Changing a state does not refresh the row; the checkbox changes only when
 * that row is next bound.
 */
package com.obtenex.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenex.R;

import java.util.ArrayList;

public class ContactMultiChoiceAdapter extends ContactBaseAdapter
{
    private static final int TYPE_CONTACT_SECTION = 1;
    public static final int TYPE_CONTACT = 0;
    /**
     * One entry per position, sections included, so its indices line up with getItem.
     */
    private ArrayList<Boolean> checkStates = new ArrayList<>();

    public ContactMultiChoiceAdapter(IContactBaseAdapter iContact)
    {
        super(iContact);
    }

    @Override
    public int getItemViewType(int position)
    {
        // CheckableContactCell maps to 0 and ContactSectionCell to 1. Anything else gets -1, which
        // getView leaves unfilled.
        return (getItem( position ) instanceof ContactBaseCell.CheckableContactCell ? TYPE_CONTACT : (getItem( position ) instanceof ContactBaseCell.ContactSectionCell ? TYPE_CONTACT_SECTION : -1));
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover both type values, 0 and 1.
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        ContactBaseViewHolder.ContactMultiChoiceViewHolder contactViewHolder;

        switch (getItemViewType( i ))
        {
            case TYPE_CONTACT_SECTION:
                ContactBaseViewHolder.ContactSectionViewHolder contactSectionViewHolder;
                if (view == null)
                {
                    view = inflater.inflate( R.layout.row_contact_section, viewGroup, false );
                    contactSectionViewHolder = new ContactBaseViewHolder.ContactSectionViewHolder(view);
                    view.setTag(R.id.TAG_VIEW_HOLDER, contactSectionViewHolder);
                }
                else
                {
                    contactSectionViewHolder = (ContactBaseViewHolder.ContactSectionViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
                }

                ContactBaseCell.ContactSectionCell contactSectionCell = (ContactBaseCell.ContactSectionCell) getItem( i );
                contactSectionViewHolder.sectionView.setText(contactSectionCell.name);
                view.setClickable( true );

                break;

            case TYPE_CONTACT:
                if (view == null)
                {
                    view = inflater.inflate( R.layout.row_contact_checkable, viewGroup, false );
                    contactViewHolder = new ContactBaseViewHolder.ContactMultiChoiceViewHolder(view);
                    view.setTag(R.id.TAG_VIEW_HOLDER, contactViewHolder);
                }
                else
                {
                    contactViewHolder = (ContactBaseViewHolder.ContactMultiChoiceViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
                }

                ContactBaseCell.CheckableContactCell contactCell = (ContactBaseCell.CheckableContactCell) getItem( i );
                contactViewHolder.nameView.setText(contactCell.name);
                contactViewHolder.usernameView.setText(contactCell.username);
                setCellAvatar(contactCell.username, contactCell.avatarPath, contactViewHolder.avatarView);

                // Throws IndexOutOfBoundsException if setCellsCount was given fewer rows than the
                // list holds.
                contactViewHolder.checkBox.setChecked(checkStates.get(i));

                break;

            default:
                break;
        }

        return view;
    }

    public void setCellsCount(int cellsCount)
    {
        // Clearing first means every call starts with all rows unchecked; setCellsCount(3) leaves
        // [false, false, false].
        checkStates.clear();
        for(int i = 0; i<cellsCount; i++)
            checkStates.add(false);
    }

    public void setCheckState(int position, boolean state)
    {
        // The position must be below the count passed to setCellsCount, since ArrayList.set does
        // not grow the list.
        checkStates.set(position, state);
    }
}
