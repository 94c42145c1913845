/*
 * Drives a RecyclerView of contacts and section headers in which contacts can be selected, and
 * each selected row shows the back face of a flipping avatar icon. Selection lives in
 * SparseBooleanArrays keyed by position. toggleSelection flips one entry, records it as the index
 * to animate and calls notifyItemChanged. The rebind in onBindViewHolder then sets the activated
 * state and runs applyIconAnimation, which plays the flip and clears the index. Taps only report
 * the position to the ContactAdapterListener; selection changes only through toggleSelection and
 * clearSelections.
 */
package com.obtenex.contacts.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.media.picasso.ByteArrayRequestHandler;
import com.obtenex.utilities.FlipAnimator;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ContactMultiChoiceAdapterRedesigned extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * When true, and the sender id lists several senders, the avatar is decrypted through the
     * service before display.
     */
    private boolean isEncryptedAvatarPath;
    private IContactBaseAdapter iContact;
    private ArrayList<ContactBaseCell> objects;
    private MainService service;

    private final Context mContext;
    private final ContactAdapterListener listener;
    /**
     * Positions toggled on. clearSelections leaves this array as it is, so after a clear it still
     * marks which rows flip back.
     */
    private final SparseBooleanArray animationItemsIndex;
    private final SparseBooleanArray selectedItems;
    /**
     * Static, so the pending flip index is shared by every instance of this adapter; -1 means no
     * flip is pending.
     */
    private static int currentSelectedIndex = -1;
    /**
     * Once clearSelections sets this, every unselected row still marked in animationItemsIndex
     * flips back to its front face when bound.
     */
    private boolean reverseAllAnimations = false;

    Picasso mPicasso;

    private static final int TYPE_CONTACT_SECTION = 1;
    public static final int TYPE_CONTACT = 0;

    public ContactMultiChoiceAdapterRedesigned(Context context, ContactAdapterListener listener, IContactBaseAdapter iContact)
    {
        this.iContact = iContact;
        this.mPicasso = Picasso.with(App.getInstance());

        mContext = context;
        this.listener = listener;
        selectedItems = new SparseBooleanArray();
        animationItemsIndex = new SparseBooleanArray();
    }

    public void setCells(ArrayList<ContactBaseCell> objects)
    {
        this.objects = objects;
    }

    public void setService(MainService service)
    {
        this.service = service;
    }

    public void setEncryptedAvatarPath(boolean isEncryptedAvatarPath)
    {
        this.isEncryptedAvatarPath = isEncryptedAvatarPath;
    }

    /**
     * iconFront and iconBack are the two faces swapped by applyIconAnimation; after each bind only
     * one of them is visible.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public TextView username;
        public RelativeLayout iconContainer;
        public RelativeLayout iconFront;
        public RelativeLayout iconBack;
        public ImageView imgAvatar;
        public LinearLayout nameContainer;

        public ContactViewHolder(View view)
        {
            super(view);
            name = view.findViewById(R.id.name_view);
            username = view.findViewById(R.id.username_view);
            iconBack = view.findViewById(R.id.icon_back);
            iconFront = view.findViewById(R.id.icon_front);
            imgAvatar = view.findViewById(R.id.icon_avatar);
            nameContainer = view.findViewById(R.id.name_container);
            iconContainer = view.findViewById(R.id.icon_container);
        }
    }

    public static class ContactSectionViewHolder extends RecyclerView.ViewHolder
    {
        TextView sectionView;

        public ContactSectionViewHolder(View v)
        {
            super(v);
            sectionView = v.findViewById(R.id.contacts_section_header);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView;

        // Types come from getItemViewType. An unknown cell class gives -1, which reaches the
        // default case and returns null.
        switch (viewType)
        {
            case TYPE_CONTACT:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_contact_checkable_redesigned, parent, false);
                return new ContactViewHolder( itemView );
            case TYPE_CONTACT_SECTION:
                itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.row_contact_section, parent, false );
                return new ContactSectionViewHolder( itemView );
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Positions count section headers too, so the selection indices include section rows.
        switch (getItemViewType( position ))
        {
            case TYPE_CONTACT:
                ContactBaseCell.CheckableContactCell contactCell = (ContactBaseCell.CheckableContactCell) objects.get( position );
                ContactViewHolder contactHolder = (ContactViewHolder) holder;
                contactHolder.name.setText(contactCell.name);
                contactHolder.username.setText(contactCell.username);
                setCellAvatar(contactCell.username, contactCell.avatarPath, contactHolder.imgAvatar);

                // Reset on every bind because holders are recycled between positions.
                holder.itemView.setActivated( selectedItems.get( position, false ) );

                // Uses the same selectedItems entry to choose the face, and plays a flip only for
                // the position just toggled or cleared.
                applyIconAnimation( contactHolder, position );
                applyClickEvents( contactHolder, position );
                break;

            case TYPE_CONTACT_SECTION:
                ContactBaseCell.ContactSectionCell contactSectionCell = (ContactBaseCell.ContactSectionCell) objects.get( position );
                ContactSectionViewHolder contactSectionHolder = (ContactSectionViewHolder) holder;
                contactSectionHolder.sectionView.setText(contactSectionCell.name);
                break;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they are not stable when cells are inserted or removed.
        return position;
    }

    @Override
    public int getItemCount()
    {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return (objects.get( position ) instanceof ContactBaseCell.CheckableContactCell ? TYPE_CONTACT : (objects.get( position ) instanceof ContactBaseCell.ContactSectionCell ? TYPE_CONTACT_SECTION : -1));
    }

    private void applyIconAnimation(ContactViewHolder holder, int position)
    {
        // For example, toggleSelection(3) on an unselected row puts 3 in both arrays and sets
        // currentSelectedIndex to 3. The rebind of 3 takes this branch, shows iconBack, flips with
        // true and resets the index to -1. Later rebinds of 3 show the back face without flipping.
        if (selectedItems.get( position, false ))
        {
            holder.iconFront.setVisibility( View.GONE );
            resetIconYAxis( holder.iconBack );
            holder.iconBack.setVisibility( View.VISIBLE );
            holder.iconBack.setAlpha( 1 );
            if (currentSelectedIndex == position)
            {
                FlipAnimator.flipView( mContext, holder.iconBack, holder.iconFront, true );
                resetCurrentIndex();
            }
        }
        else
        {
            holder.iconBack.setVisibility( View.GONE );
            resetIconYAxis( holder.iconFront );
            holder.iconFront.setVisibility( View.VISIBLE );
            holder.iconFront.setAlpha( 1 );
            // Deselecting 3 takes this branch with the index at 3 and flips back with false. After
            // clearSelections, every row still in animationItemsIndex flips back here too, because
            // reverseAllAnimations is true.
            if ((reverseAllAnimations && animationItemsIndex.get( position, false )) || currentSelectedIndex == position)
            {
                FlipAnimator.flipView( mContext, holder.iconBack, holder.iconFront, false );
                resetCurrentIndex();
            }
        }
    }

    // As the views will be reused, sometimes the icon appears as
    // flipped because older view is reused. Reset the Y-axis to 0
    private void resetIconYAxis(View view)
    {
        if (view.getRotationY() != 0)
        {
            view.setRotationY( 0 );
        }
    }

    private void applyClickEvents(ContactViewHolder holder, final int position)
    {
        // The position is captured at bind time, so the listener reports the position the row had
        // at its last bind.
        holder.itemView.setOnClickListener( view -> listener.onItemClicked( position ) );
    }

    void setCellAvatar(String senderId, String userPhoto, ImageView imgAvatar)
    {
        // Clears any tint left on a recycled view, since only the missing-file branch sets one,
        // and any avatar request still pending for it.
        imgAvatar.setColorFilter( null );
        mPicasso.cancelRequest( imgAvatar );
        if (userPhoto != null)
        {
            // No sender id gets a fixed drawable here; a missing file goes straight to the tinted
            // default.
            if (!Utilities.fileExists(userPhoto))
            {
                imgAvatar.setImageResource(R.drawable.ic_default_contact);
                imgAvatar.setColorFilter( iContact.getAvatarColorFilter(senderId), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                String[] senders = senderId.split("\\s*,\\s*");
                // With "a, b" the split gives two senders, so the decrypting instance is used when
                // the flag and service are set. A single id such as "a" loads the file directly.
                if(!isEncryptedAvatarPath || senders.length <= 1 || service == null)
                    mPicasso
                            .load( new File(userPhoto) )
                            .resize( UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small)
                            .centerCrop()
                            .placeholder(R.drawable.ic_default_contact)
                            .transform( new CircleTransformation(UIMessage.avatar_dimen_small) )
                            .into(imgAvatar);
                else
                {
                    final Picasso decrypted = new Picasso.Builder(App.getInstance())
                            .addRequestHandler(new ByteArrayRequestHandler(service.decryptMediaFile(userPhoto)))
                            .build();
                    // This instance serves only this image and is shut down in both callbacks.
                    decrypted
                            .load( new File("") )
                            .resize( UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small)
                            .centerCrop()
                            .placeholder(R.drawable.ic_default_contact)
                            .transform( new CircleTransformation(UIMessage.avatar_dimen_small) )
                            .into(imgAvatar, new Callback()
                            {
                                @Override public void onSuccess() { decrypted.shutdown(); }

                                @Override public void onError() { decrypted.shutdown(); }
                            });
                }
            }
        }
        else
        {
            // A null path shows the unknown-contact drawable through the shared instance.
            mPicasso
                    .load( R.drawable.ic_unknown_contact )
                    .into( imgAvatar );
        }
    }

    public void toggleSelection(int pos)
    {
        // Set before the arrays change, so the rebind triggered below knows which row to animate.
        currentSelectedIndex = pos;
        if (selectedItems.get( pos, false ))
        {
            selectedItems.delete( pos );
            animationItemsIndex.delete( pos );
        }
        else
        {
            selectedItems.put( pos, true );
            animationItemsIndex.put( pos, true );
        }
        // Rebinds only this row, which runs applyIconAnimation and plays its flip.
        notifyItemChanged( pos );
    }

    public void clearSelections()
    {
        // The flag must be set before the refresh, so the full rebind flips back the rows that
        // were selected.
        reverseAllAnimations = true;
        selectedItems.clear();
        // Rebinds every row, since all selections changed at once.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount()
    {
        // Counts only selected positions, since deselected ones are deleted rather than stored as
        // false.
        return selectedItems.size();
    }

    private void resetCurrentIndex()
    {
        currentSelectedIndex = -1;
    }

    public boolean isItemSelected(int position)
    {
        return selectedItems.get( position, false );
    }

    public interface ContactAdapterListener
    {
        /**
         * Receives the adapter position of the tapped contact row.
         */
        void onItemClicked(int position);
    }
}
