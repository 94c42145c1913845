/*
 * Supplies the shared plumbing of the contact list adapters: it holds the cell list, the service
 * and the encrypted-avatar flag, and binds an avatar into an ImageView. Subclasses override
 * getView and the view-type methods, and call setCellAvatar while binding each row. On its own
 * this class returns the recycled view unchanged and reports one view type. The avatar shown
 * depends on whether the path is null, whether the sender id is "#1", whether the file exists, and
 * whether decryption is set up.
 */
package com.obtenex.contacts.adapter;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.media.picasso.ByteArrayRequestHandler;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

class ContactBaseAdapter extends BaseAdapter
{
    /**
     * Asked for the tint of the default avatar, keyed by sender id, when the avatar file is
     * missing.
     */
    private IContactBaseAdapter iContact;

    /**
     * Shared Picasso instance for plain file and drawable loads, and for cancelling a view's
     * pending request before it is bound again.
     */
    Picasso mPicasso;
    private ArrayList<ContactBaseCell> objects;

    private MainService service;
    private boolean isEncryptedAvatarPath;

    ContactBaseAdapter(IContactBaseAdapter iContact)
    {
        this.iContact = iContact;
        this.mPicasso = Picasso.with(App.getInstance());
    }

    /**
     * The list is stored as given, not copied. getCount and getItem read it directly, so it must
     * be set before the list asks for a count.
     */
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

    @Override
    public int getCount()
    {
        return objects.size();
    }

    @Override
    public Object getItem(int currentPosition)
    {
        return objects.get( currentPosition );
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so an id no longer names the same cell once the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    /**
     * Subclasses replace this; here the recycled view is handed back as is, which may be null.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        return convertView;
    }

    /**
     * Set contact avatar
     */
    void setCellAvatar(String senderId, String userPhoto, ImageView imgAvatar)
    {
        // Clears any tint left on a recycled view, since only the missing-file branch sets one,
        // and any avatar request still pending for it.
        imgAvatar.setColorFilter( null );
        mPicasso.cancelRequest( imgAvatar );
        // Checks run in this order: a null path gives the unknown drawable, then the "#1" id gets
        // a fixed drawable even if its file is missing, then a missing file gets the tinted
        // default.
        if (userPhoto != null)
        {
            if (senderId.equals("#1"))
            {
                imgAvatar.setImageResource(R.drawable.ic_echo_call);
            }
            else if (!Utilities.fileExists(userPhoto))
            {
                imgAvatar.setImageResource(R.drawable.ic_default_contact);
                imgAvatar.setColorFilter( iContact.getAvatarColorFilter(senderId), PorterDuff.Mode.SRC_IN);
            }
            else
            {
                // For example, "a , b" splits into two entries, so the encrypted branch runs if
                // the flag is on and a service is set. "a" splits into one entry and is loaded as
                // a plain file.
                String[] senders = senderId.split("\\s*,\\s*");
                // Decryption is used only when the flag is on, the id names more than one sender
                // and a service is set. Otherwise the path is loaded as a plain file. The
                // decrypted bytes are produced here, on the thread binding the row, and fed to a
                // Picasso instance built for this one request and shut down once it is done.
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
                    // The bytes come from service.decryptMediaFile before the request is started.
                    final Picasso decrypted = new Picasso.Builder(App.getInstance())
                            .addRequestHandler(new ByteArrayRequestHandler(service.decryptMediaFile(userPhoto)))
                            .build();
                    decrypted
                            .load( new File("") )
                            .resize( UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small)
                            .centerCrop()
                            .placeholder(R.drawable.ic_default_contact)
                            .transform( new CircleTransformation(UIMessage.avatar_dimen_small) )
                            .into(imgAvatar, new Callback()
                            {
                                // Both outcomes shut the one-off instance down, so it does not
                                // outlive this single image.
                                @Override public void onSuccess() { decrypted.shutdown(); }

                                @Override public void onError() { decrypted.shutdown(); }
                            });
                }
            }
        }
        else
        {
            mPicasso
                    .load( R.drawable.ic_unknown_contact )
                    .into( imgAvatar );
        }
    }
}
