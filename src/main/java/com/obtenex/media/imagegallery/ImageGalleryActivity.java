/*
 * Shows device images from the media store in a three-column grid and lets the user tick up to ten
 * of them. When send is pressed, it returns their file paths as the "image_paths" string array
 * extra. A background task loads the paths into the adapter. Taps and long presses both toggle a
 * cell through the adapter, while the activity keeps the running selectedCount that the adapter
 * uses to enforce the limit. The counter and the send button come from the options menu, so
 * counting only works after that menu has been created.
 */
package com.obtenex.media.imagegallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Multiple choice images gallery
 */

public class ImageGalleryActivity extends AppCompatActivity {

    /**
     * The column width below is derived from this count.
     */
    private final int COLUMNS_COUNT = 3;
    /**
     * This is the largest number of images that can be ticked; it is passed to the adapter and
     * shown in both the counter and the limit toast.
     */
    private final int SELECTION_LIMIT = 10;
    private GridView imgGrid;
    private ImageView imgNoMedia;
    /**
     * Number of ticked cells, changed only in updateSelectedCounter and passed to the adapter so
     * it can refuse new ticks at the limit.
     */
    private int selectedCount = 0;
    /**
     * Both are assigned in onCreateOptionsMenu and stay null before it runs.
     */
    private MenuItem selectedCounter, sendButton;
    private ImageGalleryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setTitle(R.string.chat_menu_gallery);

        imgGrid = findViewById(R.id.grid_view);
        imgNoMedia = findViewById(R.id.no_data_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_fluent_arrow_left);
        }
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_fluent_more_vertical));
        init();
    }

    private void init() {
        imgGrid.setFastScrollEnabled(true);
        imgGrid.setNumColumns(COLUMNS_COUNT);
        // Set columns dimension
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each column gets an equal share of the screen width, e.g. 1080 px / 3 = 360 px.
        imgGrid.setColumnWidth(metrics.widthPixels / COLUMNS_COUNT);
        adapter = new ImageGalleryAdapter(this, SELECTION_LIMIT);
        imgGrid.setAdapter(adapter);
        // Queries the media store off the main thread; the grid stays empty until onPostExecute
        // notifies the adapter.
        new PopulateListTask().execute();

        imgGrid.setOnItemClickListener((adapterView, view, position, id) -> onImageClick(position, view));
        // A long press does the same as a tap; returning true consumes the event so no click
        // follows it.
        imgGrid.setOnItemLongClickListener((adapterView, view, position, id) -> {
            onImageClick(position, view);
            return true;
        });
    }

    private class PopulateListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false only when no adapter exists, in which case onPostExecute leaves the UI
            // untouched.
            if (adapter != null) {
                adapter.addAll(getGalleryPhotos());
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                adapter.notifyDataSetChanged();
                // The no-media image is shown only when the query produced no rows.
                imgNoMedia.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private ArrayList<ImageGalleryCell> getGalleryPhotos() {
        ArrayList<ImageGalleryCell> galleryList = new ArrayList<>();
        try {
            // Only the path column is read into cells; _ID serves for ordering.
            final String[] columns = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID};
            final String orderBy = MediaStore.Images.Media._ID;
            // Rows come sorted by ascending ID and are reversed below, so images with the highest
            // IDs appear first.
            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, orderBy);
            if (imageCursor != null && imageCursor.getCount() > 0) {
                while (imageCursor.moveToNext()) {
                    ImageGalleryCell item = new ImageGalleryCell();
                    int dataColumnIndex = imageCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    item.sdcardPath = imageCursor.getString(dataColumnIndex);
                    galleryList.add(item);
                }
            }
            if (imageCursor != null) imageCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.reverse(galleryList);
        return galleryList;
    }

    private void onImageClick(int position, View view) {
        // With 10 ticked, tapping an unticked cell returns true without changing it, so the toast
        // shows; tapping a ticked cell returns false and unticks it.
        boolean isSelected = adapter.changeSelection(position, selectedCount);
        if (selectedCount == SELECTION_LIMIT && isSelected) {
            Toast.makeText(this, String.format(getResources().getString(R.string.image_gallery_exceed_limit),
                    SELECTION_LIMIT), Toast.LENGTH_SHORT).show();
            return;
        }
        // Rebinds the tapped view directly so its checkbox shows the new state without refreshing
        // the whole grid.
        adapter.getView(position, view, imgGrid);
        updateSelectedCounter(isSelected);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_gallery_menu, menu);
        selectedCounter = menu.findItem(R.id.action_count);
        sendButton = menu.findItem(R.id.action_send);
        // Send stays hidden until at least one image is ticked.
        sendButton.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_send) {
            // With nothing ticked, the send press is consumed and does nothing.
            if (selectedCount != 0) {
                ArrayList<ImageGalleryCell> cells = adapter.getSelected();
                String[] paths = new String[cells.size()];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = cells.get(i).sdcardPath;
                }
                // Paths come back in grid order, because getSelected walks the cells from first to
                // last.
                setResult(RESULT_OK, new Intent().putExtra("image_paths", paths));
                finish();
            }
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSelectedCounter(boolean isSelected) {
        // The count and the title change only once the menu has been created.
        if (selectedCounter != null) {
            selectedCount += isSelected ? 1 : -1;
            // Shows the count against the limit, e.g. "3/10".
            selectedCounter.setTitle(String.valueOf(selectedCount + "/" + SELECTION_LIMIT));
            sendButton.setVisible(selectedCount > 0);
        }
    }
}
