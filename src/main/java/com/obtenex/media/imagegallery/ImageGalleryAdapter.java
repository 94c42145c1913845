/*
 * Holds the gallery's image cells and draws each as a square thumbnail with a checkbox that
 * mirrors the cell's isSelected flag. The activity fills it with addAll and toggles cells through
 * changeSelection, passing in its own selected count. It reads the ticked cells back with
 * getSelected. Rows are reused through a ViewHolder kept as the view's tag.
 */
package com.obtenex.media.imagegallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.UIMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid adapter whose selection state is stored on each cell as isSelected.
 */
class ImageGalleryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<ImageGalleryCell> cells = new ArrayList<>();
    private Picasso mPicasso;
    private int selectionLimit;

    ImageGalleryAdapter(Context context, int selectionLimit) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectionLimit = selectionLimit;
        mPicasso = Picasso.with(App.getInstance());
    }

    /**
     * Replaces rather than appends, dropping earlier cells. It does not notify observers, so the
     * caller must call notifyDataSetChanged.
     */
    void addAll(ArrayList<ImageGalleryCell> list) {
        cells.clear();
        cells.addAll(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_image_checkable, parent, false);
            holder = new ViewHolder();
            holder.cellView = convertView.findViewById(R.id.image_view);
            holder.imgCheckBox = convertView
                    .findViewById(R.id.checkbox_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, since a recycled row may still show the previous cell's state.
        holder.imgCheckBox.setChecked(cells.get(position).isSelected);
        // Cell paths are plain file-system paths, so the file scheme is prefixed; every thumbnail
        // is center-cropped to the same square size.
        mPicasso.load("file://" + cells.get(position).sdcardPath)
                .resize(UIMessage.gallery_pic_dimen, UIMessage.gallery_pic_dimen)
                .centerCrop()
                .into(holder.cellView);

        return convertView;
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public ImageGalleryCell getItem(int position) {
        return cells.get(position);
    }

    /**
     * Collects ticked cells in list order and returns an empty list when none are ticked.
     */
    public ArrayList<ImageGalleryCell> getSelected() {
        ArrayList<ImageGalleryCell> selectedCells = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).isSelected)
                selectedCells.add(cells.get(i));
        }
        return selectedCells;
    }

    boolean changeSelection(int position, int selectedCount) {
        ImageGalleryCell cell = cells.get(position);
        // At the limit an unticked cell stays unticked and true is returned, which the caller
        // reads as a refused tick; a ticked cell can still be unticked.
        if ((selectedCount == selectionLimit) && !cell.isSelected) {
            return true;
        }
        cell.isSelected = !cell.isSelected;
        return cell.isSelected;
    }

    /**
     * Empties the list and redraws at once, unlike addAll.
     */
    public void clear() {
        cells.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    private class ViewHolder {
        SquareCellView cellView;
        CheckBox imgCheckBox;
    }
}
