/*
 * Binds explorer cells to list rows, showing each cell's title and subtitle and choosing the
 * thumbnail from the cell's path field. That field holds either one of two marker strings or a
 * real file path. Rows are reused whenever the list hands back a recycled view.
 */
package com.obtenex.media.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

class ExplorerAdapter extends ArrayAdapter<ExplorerCell> {

    private ArrayList<ExplorerCell> data;
    private LayoutInflater inflater;
    private Picasso picasso;

    ExplorerAdapter(Context context, ArrayList<ExplorerCell> data) {
        super(context, 0, data);
        // This is the same list given to the superclass, so changes made through either one are
        // seen by both.
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        picasso = Picasso.with(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_media_document, parent, false);
        }

        ExplorerCell cell = data.get(position);
        ((TextView) convertView.findViewById(R.id.title_view)).setText(cell.title);
        ((TextView) convertView.findViewById(R.id.details_view)).setText(cell.subtitle);
        // This is the target edge for image thumbnails, handed to Picasso so large images are
        // scaled down before display.
        int size = Utilities.dp(32);
        ImageView thumbnailView = convertView.findViewById(R.id.thumbnail_view);
        // The path doubles as a kind tag: the two marker strings pick a stock icon, and any other
        // value is loaded as an image file.
        switch (cell.path) {
            case ExplorerCell.FOLDER:
                thumbnailView.setImageResource(R.drawable.ic_folder);
                break;
            case ExplorerCell.DOCUMENT:
                thumbnailView.setImageResource(R.drawable.ic_document);
                break;
            default:
                // Picasso loads the file off the main thread and center-crops it to fill the
                // square.
                picasso.load(new File(cell.path))
                        .resize(size, size)
                        .centerCrop()
                        .into(thumbnailView);
                break;
        }
        return convertView;
    }
}
