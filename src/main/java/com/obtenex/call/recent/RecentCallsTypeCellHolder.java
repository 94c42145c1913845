/*
 * Holds the row's type icon view, looked up once from the item view so a RecyclerView adapter can
 * reuse it.
 */
package com.obtenex.call.recent;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.R;

public class RecentCallsTypeCellHolder extends RecyclerView.ViewHolder{
	public ImageView imageview;
		
	public RecentCallsTypeCellHolder(View itemView) {
		super(itemView);
		imageview = itemView.findViewById(R.id.recent_type_row_icon);
	}
}
