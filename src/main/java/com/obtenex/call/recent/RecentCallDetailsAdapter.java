/*
 * Adapts a list of RecentCallDetail rows to a list view, showing each call's type label, icon and
 * formatted time, with the list read back to front so the last row added appears first. Labels and
 * icons are held in two arrays indexed by call type: 0 is outgoing, 1 is incoming and 2 is missed.
 */
package com.obtenex.call.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecentCallDetailsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<RecentCallDetail> objects;
    /**
     * Formats as two-digit day, month and year, then 24-hour hours and minutes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy, HH:mm");
    /**
     * The order matches the label array. A type outside 0 to 2 would make getView index past both
     * arrays.
     */
    private int[] callTypeIcons = {R.drawable.ic_outcoming, R.drawable.ic_incoming, R.drawable.ic_missed};
    private String[] callTypes;
    private Picasso mPicasso;

    public RecentCallDetailsAdapter(Context context) {
        this.context = context;
        this.mPicasso = Picasso.with(context);
        this.callTypes = new String[3];
        this.callTypes[0] = context.getResources().getString(R.string.call_outgoing);
        this.callTypes[1] = context.getResources().getString(R.string.call_incoming);
        this.callTypes[2] = context.getResources().getString(R.string.call_missed);
    }

    public void setRows(ArrayList<RecentCallDetail> objects) {
        // Keeps the caller's list rather than a copy, and it must be set before getCount is
        // called.
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Reverses the order: with 5 rows, position 0 returns index 4 and position 4 returns index
        // 0.
        return objects.get(getCount() - position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the displayed position, not the reversed list index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses a recycled row when one is given, and inflates a new row only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_recent_details, parent, false);
        }

        RecentCallDetail details = (RecentCallDetail) getItem(position);

        // Set call type
        ((TextView) row.findViewById(R.id.row_type)).setText(callTypes[details.type]);
        ((TextView) row.findViewById(R.id.row_time)).setText(sdf.format(new Date(details.time)));
        // Picasso loads the icon from the resource id chosen by call type.
        mPicasso.load(callTypeIcons[details.type]).into((ImageView) row.findViewById(R.id.row_type_icon));

        return row;
    }

    public static class RecentCallDetail {
        public final int type;
        public final long time;

        public RecentCallDetail(int calltype, long date) {
            this.type = calltype;
            this.time = date;
        }
    }
}
