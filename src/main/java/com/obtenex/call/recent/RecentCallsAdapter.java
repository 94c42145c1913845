/*
 * Turns a list of grouped recent calls into list rows. Each row shows a display name, the date of
 * a call, an avatar and a horizontal strip of call-type icons. getView works out the name and
 * avatar for a row in one of two ways: from a contact found through MainInterface, or from the
 * members of the group's first call. It then loads the avatar with Picasso and routes call, chat
 * and avatar taps back to MainInterface. Rows read the backing list back to front through getItem,
 * and getCallsRow relies on that order.
 */
package com.obtenex.call.recent;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelravex.core.Contact;
import com.pelravex.core.RecentCall;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

class RecentCallsAdapter extends BaseAdapter
{
    private ArrayList<RecentCallCell> objects;
    private MainInterface mInterface;
    /**
     * Indexed by RecentCall.type(), in the order outgoing, incoming, missed, so a type outside
     * 0..2 throws while binding.
     */
    private int[] callTypeIcons = {R.drawable.ic_outcoming, R.drawable.ic_incoming, R.drawable.ic_missed};

    RecentCallsAdapter(ArrayList<RecentCallCell> objs, MainInterface mainInterface){
        objects = objs;
        mInterface = mainInterface;
    }

    /**
     * Only the reference is swapped; the adapter does not signal a data change here, so refreshing
     * the list view is left to the caller.
     */
    public void update(ArrayList<RecentCallCell> newCallCells){
        objects = newCallCells;
    }

    public int getCount() {
        return objects.size();
    }

    // Rows are shown in reverse order of the backing list.
    public Object getItem(int position) {
        // Position 0 maps to the last element; with 5 cells, position 0 reads index 4 and position
        // 4 reads index 0.
        return objects.get(getCount() - position - 1);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final View view;
        RecentCallViewHolder holder;
        // Recycled rows keep their view holder under TAG_VIEW_HOLDER, so inflation and view lookup
        // happen only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_recent_call, parent, false);
            holder = new RecentCallViewHolder(view);
            view.setTag(R.id.TAG_VIEW_HOLDER, holder);

        } else{
            view = convertView;
            holder = (RecentCallViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
        }
        final String username;
        final String contactIcon;

        final ArrayList<RecentCall> callsGroup = getCallsRow(position).callGroup;
        String contactName;
        // The date comes from the group's last call, the same call whose icon is placed first in
        // the type strip below.
        String dateString = Utilities.representDate(parent.getContext(), callsGroup.get(callsGroup.size() - 1).time());

        // The first call's callerId decides the contact. A null result falls back to naming the
        // row from that call's member list.
        final Contact contact = mInterface.getContact(callsGroup.get(0).callerId());
        if(contact != null){
            contactName = contact.name();
            contactIcon = contact.icon();
        }else{
            // Exactly two members are joined into a comma list with the group marker. More than
            // two show the first member plus a count, for example {a, b, c} gives "a + 2". One
            // member uses that member, and none uses the callerId.
            if(callsGroup.get(0).members().length == 2) {
                contactName = Utilities.convertStringArrayToCommaSeparatedString(callsGroup.get(0).members());
                // The two "com.ui.default_…" strings are markers compared by equals below, not
                // file paths.
                contactIcon = "com.ui.default_group_icon_path";
            }else{
                if (callsGroup.get(0).members().length <= 2){
                    if( callsGroup.get(0).members().length == 1) {
                        contactName = callsGroup.get(0).members()[0];
                        Contact memberContact = mInterface.getContact(callsGroup.get(0).members()[0]);
                        if (memberContact != null)
                        {
                            contactIcon = memberContact.icon();
                        }
                        else
                        {
                            contactIcon = "com.ui.default_icon_path";
                        }

                    }else{
                        contactName = callsGroup.get(0).callerId();
                        contactIcon = "com.ui.default_icon_path";
                    }
                }else {
                    contactName = callsGroup.get(0).members()[0] + " + " + (callsGroup.get(0).members().length - 1);
                    contactIcon = "com.ui.default_group_icon_path";
                }
            }
        }

        holder.nameView.setText(contactName);
        holder.timeView.setText(dateString);


        Picasso picasso = Picasso.with(context);
        // A null icon can only come from a found contact, and it gets the unknown-contact drawable
        // with no tint.
        if(contactIcon != null){
            if(contactIcon.equals("com.ui.default_icon_path")){
                picasso.load(R.drawable.ic_unknown_contact)
                        .into(holder.avatarView);
                holder.avatarView.setColorFilter(null);
            }else{
                if(contactIcon.equals("com.ui.default_group_icon_path")){
                    picasso.load(R.drawable.ic_default_group_contact)
                            .into(holder.avatarView);
                    // The group drawable is tinted with a colour derived from the first call's
                    // callerId.
                    int avatarColorFilter = mInterface.getAvatarColorFilter(callsGroup.get(0).callerId());
                    holder.avatarView.setColorFilter(avatarColorFilter, PorterDuff.Mode.SRC_IN);
                }else {
                    // A path whose file is missing shows the default contact drawable, tinted by
                    // the same callerId colour.
                    if (!Utilities.fileExists(contactIcon)) {
                        holder.avatarView.setImageResource(R.drawable.ic_default_contact);
                        int avatarColorFilter = mInterface.getAvatarColorFilter(callsGroup.get(0).callerId());
                        holder.avatarView.setColorFilter(null);
                        holder.avatarView.setColorFilter(avatarColorFilter, PorterDuff.Mode.SRC_IN);

                    }else {
                        // A file on disk is cropped to a circle at the small avatar size, and any
                        // tint from a recycled row is cleared.
                        picasso.load(new File(contactIcon))
                                .resize(UIMessage.avatar_dimen_small, UIMessage.avatar_dimen_small)
                                .centerCrop()
                                .placeholder(R.drawable.ic_default_contact)
                                .transform(new CircleTransformation(UIMessage.avatar_dimen_small))
                                .into(holder.avatarView);
                        holder.avatarView.setColorFilter(null);
                    }
                }
            }
        }else{
            picasso.load(R.drawable.ic_unknown_contact)
                    .into(holder.avatarView);
            holder.avatarView.setColorFilter(null);
        }
        // A new horizontal layout manager and adapter are attached on every bind, so nothing
        // carries over from a recycled row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.callTypesListView.setLayoutManager(mLayoutManager);
        // Activation is reset first because the view may be reused. It turns on when any call in
        // the group is unread.
        view.setActivated(false);
        ArrayList<CallTypeCell> callTypes = new ArrayList<>();
        // Walks the group from last to first, so the strip order is the reverse of the group
        // order.
        for (int i = callsGroup.size() - 1; i >= 0; --i){
            int icon = callTypeIcons[callsGroup.get(i).type()];
            callTypes.add(new CallTypeCell(icon));
            if(!callsGroup.get(i).isRead()){
                if(!view.isActivated()) {
                    view.setActivated(true);
                }
            }
        }
        RecentCallTypeAdapter callTypeAdapter = new RecentCallTypeAdapter(context, callTypes);
        holder.callTypesListView.setAdapter(callTypeAdapter);

        // The dial/chat target follows the same member rules as the name, but two members always
        // give the comma list. The value is final so the click listeners below can capture it.
        if(callsGroup.get(0).members().length == 1){
            username = callsGroup.get(0).members()[0];
        }else{
            if(callsGroup.get(0).members().length > 1){
                username = Utilities.convertStringArrayToCommaSeparatedString(callsGroup.get(0).members());
            }else {
                username = callsGroup.get(0).callerId();
            }
        }
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialing happens for every row, group rows included, with a fixed second argument
                // of 0.
                mInterface.dial(username, 0);
            }
        });
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat and contact taps do nothing for groups with more than one member.
                if(callsGroup.get(0).members().length <= 1) {
                    mInterface.openChat(username);
                }
            }
        });
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callsGroup.get(0).members().length <= 1) {
                    mInterface.startContactActivity(username, holder.avatarView);
                }
            }
        });

        return view;
    }

    /**
     * The position is already reversed by getItem, so this returns the cell shown at that row.
     */
    private RecentCallCell getCallsRow(int position){
        return ((RecentCallCell) getItem(position));
    }

}
