/*
 * Binds the contact book list, which mixes section headers, contact rows and a progress row, to
 * three row layouts. getItemViewType maps each cell class to a type, and getView inflates or
 * reuses the matching layout and fills it. Contact rows forward call, chat and avatar taps to the
 * IContactBookAdapter given at construction. Rows are recycled per type, so each bind resets every
 * field and listener it uses.
 */
package com.obtenex.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenex.R;

public class ContactBookAdapter extends ContactBaseAdapter
{
    private IContactBookAdapter iContact;

    /**
     * Type values 0 to 2 must stay below TYPE_COUNT, since the list uses them to choose which
     * recycled views to offer.
     */
    public static final int TYPE_CONTACT = 0;
    private static final int TYPE_CONTACT_SECTION = 1;
    private static final int TYPE_PROGRESS = 2;
    private static final int TYPE_COUNT = 3;

    public ContactBookAdapter(IContactBookAdapter iContact)
    {
        super(iContact);
        this.iContact = iContact;
    }

    @Override
    public int getItemViewType(int position)
    {
        // ContactCell maps to 0, ContactSectionCell to 1 and ProgressCell to 2. Any other cell
        // class gets -1 and falls to the default case of getView.
        return (getItem(position) instanceof ContactBaseCell.ContactCell) ? TYPE_CONTACT: ((getItem(position) instanceof ContactBaseCell.ContactSectionCell)? TYPE_CONTACT_SECTION: ((getItem(position) instanceof ContactBaseCell.ProgressCell)?TYPE_PROGRESS:-1));
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // A non-null view was recycled from a row of the same type, so its keyed tag holds the
        // holder that this case created.
        switch (getItemViewType(i))
        {
            case TYPE_CONTACT_SECTION:
                ContactBaseViewHolder.ContactSectionViewHolder sectionViewHolder;
                if (view == null)
                {
                    view = inflater.inflate( R.layout.row_contact_section, viewGroup, false );
                    sectionViewHolder = new ContactBaseViewHolder.ContactSectionViewHolder(view);
                    view.setTag(R.id.TAG_VIEW_HOLDER, sectionViewHolder);
                }
                else
                    sectionViewHolder = (ContactBaseViewHolder.ContactSectionViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);

                ContactBaseCell.ContactSectionCell contactSectionCell = (ContactBaseCell.ContactSectionCell) getItem( i );
                sectionViewHolder.sectionView.setText(contactSectionCell.name);

                // The header row takes taps itself, so they are not handled as item clicks.
                view.setClickable( true );

                break;

            case TYPE_CONTACT:
                ContactBaseViewHolder.ContactWithMenuViewHolder contactViewHolder;
                if (view == null)
                {
                    view = inflater.inflate( R.layout.row_contact_with_menu, viewGroup, false );
                    contactViewHolder = new ContactBaseViewHolder.ContactWithMenuViewHolder(view);
                    view.setTag(R.id.TAG_VIEW_HOLDER, contactViewHolder);
                }
                else
                {
                    contactViewHolder = (ContactBaseViewHolder.ContactWithMenuViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
                }

                ContactBaseCell.ContactCell contactCell = (ContactBaseCell.ContactCell) getItem( i );
                contactViewHolder.nameView.setText(contactCell.name);
                contactViewHolder.usernameView.setText(contactCell.username);
                setCellAvatar(contactCell.username, contactCell.avatarPath, contactViewHolder.avatarView);

                // Every contact except the "#1" id shows the chat button. Visibility is set both
                // ways because the row may be recycled from another contact.
                if(!contactCell.username.equals("#1"))
                    contactViewHolder.chatButton.setVisibility(View.VISIBLE);
                else
                    contactViewHolder.chatButton.setVisibility(View.GONE);

                // The lambdas capture this bind's cell. Replacing them on each bind keeps a
                // recycled row from acting on the contact it showed before.
                contactViewHolder.callButton.setOnClickListener((View v) -> iContact.dial(contactCell.name, contactCell.username));

                contactViewHolder.chatButton.setOnClickListener((View v) -> iContact.openChat(contactCell.username));

                //Open contact activity
                contactViewHolder.avatarView.setOnClickListener((View v) -> iContact.startContactActivity(contactCell.username, contactViewHolder.avatarView));

                // The holder lives under a keyed tag, which leaves the plain tag free to carry the
                // username.
                view.setTag( contactCell.username );

                break;

            case TYPE_PROGRESS:
                if (view == null)
                {
                    // Progress rows have nothing to fill, so a recycled one is returned unchanged.
                    view = inflater.inflate(R.layout.row_progress, viewGroup, false);
                }
                break;

            default:
                break;
        }

        return view;
    }
}
