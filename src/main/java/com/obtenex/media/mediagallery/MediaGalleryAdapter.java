/*
 * Binds gallery cells to RecyclerView rows and picks each row layout from the cell's concrete
 * class: date headers show text, image cells load a square thumbnail, and other file cells show a
 * title and a path. The activity replaces the contents through populateList or clearList and then
 * notifies the adapter itself. Click listeners are attached to file rows only, never to headers.
 */
package com.obtenex.media.mediagallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.R;
import com.obtenex.media.imagegallery.SquareCellView;
import com.obtenex.utilities.UIMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

class MediaGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_DATE_CELL = 0;
    private final int TYPE_MEDIA_CELL = 1;
    private final int TYPE_DOC_CELL = 2;

    private ArrayList<GalleryCell> cells = new ArrayList<>();
    private View.OnClickListener onClickListener;

    private Picasso mPicasso;

    /**
     * Used for the linear layout, where no span lookup is needed.
     */
    MediaGalleryAdapter(Context context, View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        mPicasso = Picasso.with(context);
    }

    MediaGalleryAdapter(Context context, final GridLayoutManager layoutManager, View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        mPicasso = Picasso.with(context);

        // Date headers take the full row of the grid
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, a header returns span 3 and each file cell returns 1, so every
                // header starts its own row.
                return (getItemViewType(position) == TYPE_DATE_CELL) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Copies the given cells into the adapter's own list and replaces the earlier contents; it
     * does not notify, so the caller must.
     */
    void populateList(ArrayList<GalleryCell> cellArray) {
        this.cells.clear();
        this.cells.addAll(cellArray);
    }

    /**
     * Empties the list without notifying; the caller notifies.
     */
    void clearList() {
        this.cells.clear();
    }

    GalleryCell getItem(int position) {
        return cells.get(position);
    }

    boolean isEmpty() {
        return cells.size() == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_DATE_CELL:
                view = inflater.inflate(R.layout.cell_media_date, parent, false);
                return new DateViewHolder(view);
            case TYPE_MEDIA_CELL:
                view = inflater.inflate(R.layout.cell_media_image, parent, false);
                // The activity's listener maps the tapped view back to a position through the
                // RecyclerView.
                view.setOnClickListener(onClickListener);
                return new MediaViewHolder(view);
            case TYPE_DOC_CELL:
                view = inflater.inflate(R.layout.cell_media_document, parent, false);
                view.setOnClickListener(onClickListener);
                return new DocumentViewHolder(view);
            default:
                return new EmptyViewHolder(null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on getItemViewType having chosen the type from this same cell's
        // class.
        GalleryCell cell = cells.get(position);
        switch (holder.getItemViewType()) {
            case TYPE_DATE_CELL:
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                GalleryCell.DateGalleryCell dateCell = (GalleryCell.DateGalleryCell) cell;
                dateViewHolder.dateView.setText(dateCell.getTitle());
                break;
            case TYPE_MEDIA_CELL:
                MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
                GalleryCell.ImageGalleryCell imageCell = (GalleryCell.ImageGalleryCell) cell;
                // Loads the thumbnail file from disk, scaled and center-cropped to a square of the
                // gallery dimension, and shows a fallback drawable when it cannot be loaded.
                mPicasso.load("file://" + imageCell.getThumbPath())
                        .resize(UIMessage.gallery_pic_dimen, UIMessage.gallery_pic_dimen)
                        .centerCrop()
                        .error(R.drawable.no_image_inv)
                        .into(mediaViewHolder.cellView);
                break;
            case TYPE_DOC_CELL:
                DocumentViewHolder documentViewHolder = (DocumentViewHolder) holder;
                GalleryCell.MediaGalleryCell documentCell = (GalleryCell.MediaGalleryCell) cell;
                documentViewHolder.titleView.setText(documentCell.getTitle());
                // The detail line shows the full stored path.
                documentViewHolder.detailsView.setText(documentCell.getFilePath());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    /**
     * ImageGalleryCell is tested before MediaGalleryCell because it is a subclass; swapping the
     * checks would send images to the document layout.
     */
    @Override
    public int getItemViewType(int position) {
        GalleryCell cell = getItem(position);
        if (cell instanceof GalleryCell.ImageGalleryCell) {
            return TYPE_MEDIA_CELL;
        } else if (cell instanceof GalleryCell.MediaGalleryCell) {
            return TYPE_DOC_CELL;
        } else if (cell instanceof GalleryCell.DateGalleryCell) {
            return TYPE_DATE_CELL;
        } else {
            // Any other subclass maps to -1, which onCreateViewHolder and onBindViewHolder route
            // to their default branches.
            return -1;
        }
    }

    /**
     * Holds the square thumbnail view of a photo or video row.
     */
    private class MediaViewHolder extends RecyclerView.ViewHolder {
        SquareCellView cellView;

        MediaViewHolder(View v) {
            super(v);
            cellView = v.findViewById(R.id.thumbnail_view);
        }
    }

    private class DocumentViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView detailsView;

        DocumentViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title_view);
            detailsView = v.findViewById(R.id.details_view);
        }
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;

        DateViewHolder(View v) {
            super(v);
            dateView = v.findViewById(R.id.date_view);
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View v) {
            super(v);
        }
    }
}
