/*
 * Fills a RecyclerView with one icon per CallTypeCell, inflating row_recent_call_type for each
 * holder and loading the cell's drawable resource through Picasso.
 */
package com.obtenex.call.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecentCallTypeAdapter extends RecyclerView.Adapter<RecentCallsTypeCellHolder>{

    private ArrayList<CallTypeCell> arrayList;
    private Picasso mPicasso;

    public RecentCallTypeAdapter(Context context, ArrayList<CallTypeCell> arrayList) {
        this.arrayList = arrayList;
        this.mPicasso = Picasso.with(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return (null != arrayList ? arrayList.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecentCallsTypeCellHolder mainHolder, int position) {
        // The position is within range because getItemCount reports the list's size.
        CallTypeCell callTypeCell = arrayList.get(position);
        // Set recent call type icon
        mPicasso.load(callTypeCell.getImage()).into(mainHolder.imageview);
    }

    @Override
    public RecentCallsTypeCellHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The cast requires the root of the row layout to be a ViewGroup.
        ViewGroup view = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_recent_call_type, viewGroup, false);
        return new RecentCallsTypeCellHolder(view);
    }
}
