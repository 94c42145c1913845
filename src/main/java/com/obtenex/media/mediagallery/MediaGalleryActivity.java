/*
 * Shows the media files of one chat, filtered by a type picked in a spinner. Each pick installs a
 * fresh adapter (a grid for photos and videos, a linear list for documents and audio) and starts a
 * background task. The task pages through the chat history, keeps messages of the matching type
 * and inserts date header cells between them. A newer pick cancels an older task, and tapping a
 * file decrypts it when possible and hands it to another app.
 */
package com.obtenex.media.mediagallery;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelravex.core.ChatMessage;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MediaGalleryActivity extends LockableActivity {

    private final String TAG = MediaGalleryActivity.class.getSimpleName();

    private final int COLUMNS_NUMBER = 3;

    /**
     * Spinner positions; they follow the order of the spinnerValues array built in onCreate.
     */
    private final int TYPE_PHOTO_POSITION = 0;
    private final int TYPE_VIDEO_POSITION = 1;
    private final int TYPE_DOCUMENT_POSITION = 2;
    private final int TYPE_AUDIO_POSITION = 3;

    private final int LIST_TYPE_GRID = 101;
    private final int LIST_TYPE_LINEAR = 102;

    /**
     * Read from the launching intent; 0 when the extra is absent.
     */
    private int chatId;

    private Spinner spinnerView;
    private RecyclerView recyclerView;
    private MediaGalleryAdapter mediaAdapter;
    private ImageView noDataView;
    private ProgressBar progressBar;

    /**
     * The load in flight, if any; kept so that a newer selection or destruction can cancel it.
     */
    private PopulateListTask populateListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);

        spinnerView = findViewById(R.id.content_spinner_view);
        recyclerView = findViewById(R.id.recycler_view);
        noDataView = findViewById(R.id.no_data_view);
        progressBar = findViewById(R.id.progress_bar);

        setTitle(null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_fluent_arrow_left);
        }

        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_fluent_more_vertical));

        // This order must match the TYPE_*_POSITION constants, since refreshList maps the selected
        // position back to a message type.
        String[] spinnerValues = {getResources().getString(R.string.media_type_photo),
                getResources().getString(R.string.media_type_video),
                getResources().getString(R.string.media_type_document),
                getResources().getString(R.string.media_type_audio)};

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, spinnerValues);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(arrayAdapter);

        chatId = getIntent().getIntExtra("extra_chat_id", 0);
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running doInBackground finish but stops onPostExecute from running,
        // so the result never reaches the views of a destroyed activity.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateListTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    protected void updateContent() {
        refreshList(0);

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                refreshList(position);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Maps a spinner position to a message type code and a layout, then restarts the load. An
     * unexpected position falls back to photos in a grid, since listType starts at 1.
     */
    private void refreshList(int position) {
        // Message type codes: 1 photo, 5 video, 6 document, 7 audio
        int listType = 1;
        switch (position) {
            case TYPE_PHOTO_POSITION:
                listType = 1;
                setAdapterType(LIST_TYPE_GRID);
                break;
            case TYPE_VIDEO_POSITION:
                listType = 5;
                setAdapterType(LIST_TYPE_GRID);
                break;
            case TYPE_DOCUMENT_POSITION:
                listType = 6;
                setAdapterType(LIST_TYPE_LINEAR);
                break;
            case TYPE_AUDIO_POSITION:
                listType = 7;
                setAdapterType(LIST_TYPE_LINEAR);
                break;
            default:
                setAdapterType(LIST_TYPE_GRID);
                break;
        }

        // An older load for another type is cancelled so its result cannot overwrite the one
        // started below.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateListTask.cancel(false);
        }
        populateListTask = new PopulateListTask();
        populateListTask.execute(listType);
    }

    /**
     * Builds a new adapter each time, so the old list vanishes at once; the grid variant gets the
     * layout manager so that date headers can span all columns.
     */
    private void setAdapterType(int type) {
        if (type == LIST_TYPE_GRID) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMNS_NUMBER);
            recyclerView.setLayoutManager(layoutManager);
            mediaAdapter = new MediaGalleryAdapter(this, layoutManager, onClickListener);
            recyclerView.setAdapter(mediaAdapter);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            mediaAdapter = new MediaGalleryAdapter(this, onClickListener);
            recyclerView.setAdapter(mediaAdapter);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Converts the tapped row view back to its index in the adapter's current list.
            int position = recyclerView.getChildViewHolder(view).getAdapterPosition();
            openFile(position);
        }
    };

    /**
     * Only file rows get this listener, so the cast also covers ImageGalleryCell, which extends
     * MediaGalleryCell.
     */
    private void openFile(int position) {
        GalleryCell.MediaGalleryCell mediaCell = (GalleryCell.MediaGalleryCell) mediaAdapter.getItem(position);
        String path = mediaCell.getFilePath();
        String fileExt = mediaCell.getFileExtension();

        // Keeps the last path segment, e.g. 'x/y/clip.mp4' gives 'clip.mp4', and asks the service
        // to decrypt that name in the account folder; on null the stored path is used.
        String fileName = path.split("/")[path.split("/").length-1];
        String newPath = service.decryptChatFileToFile(AppFolders.getInstance().ACC_FOLDER + fileName);
        String filePath = newPath != null ? newPath : path;

        File file = new File(filePath);
        // When the file does not exist, the tap does nothing.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(this, App.getInstance().getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            // The lowercased extension, e.g. 'PDF' to 'pdf', selects the MIME type by which the
            // viewer is chosen.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
            intent.setDataAndType(uri, mimeType);

            // Checks that some app can handle the intent before starting it, since startActivity
            // with no match would throw.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "No application found to open file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the message type code as its single parameter and returns the cells to show, date
     * headers included.
     */
    private class PopulateListTask extends AsyncTask<Integer, Void, ArrayList<GalleryCell>> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<GalleryCell> doInBackground(Integer... params) {
            ArrayList<GalleryCell> cells = new ArrayList<>();
            // With no type code there is nothing to match, so an empty list is returned.
            if (params == null || params.length == 0) {
                return cells;
            }
            int listType = params[0];

            ArrayList<ChatMessage> msgData = new ArrayList<>();
            // Pages with a growing offset until a page comes back empty; each page goes to the
            // front, then the list is reversed: [a,b] then [c,d] give [c,d,a,b], reversed to
            // [b,a,d,c].
            int offset = 0;
            while (true) {
                ChatMessage[] msgArray = service.getChatHistory(chatId, offset);
                if (msgArray.length == 0) {
                    break;
                } else {
                    msgData.addAll(0, Arrays.asList(msgArray));
                    offset += msgArray.length;
                }
            }

            Collections.reverse(msgData);

            if (!msgData.isEmpty()) {
                String accountDir = AppFolders.getInstance().ACC_FOLDER;
                String lastDateString = "";

                for (ChatMessage msg : msgData) {
                    if (msg.type() == listType) {
                        String msgDateString = Utilities.representDate(MediaGalleryActivity.this, msg.when(), false);
                        // A header is added whenever the formatted date differs from the previous
                        // matching message's date, so messages dated D1, D1, D2 yield D1, cell,
                        // cell, D2, cell.
                        if (!msgDateString.equals(lastDateString)) {
                            cells.add(new GalleryCell.DateGalleryCell(msgDateString));
                            lastDateString = msgDateString;
                        }

                        // The message text holds the file path; the name is its last '/' segment
                        // and the extension is the name's last '.' segment, e.g. 'a/pic.jpg' gives
                        // 'pic.jpg' and 'jpg'.
                        String path = msg.message();
                        String fileName = path.split("/")[path.split("/").length-1];
                        String fileExt = fileName.split("\\.")[fileName.split("\\.").length-1];

                        // Photos and videos are shown with their thumbnails
                        if (listType == 1 || listType == 5) {
                            // The thumbnail is looked up in the account folder under the file name
                            // plus the thumbnail suffix.
                            String thumbName = fileName + MediaHelper.THUMB_SUFFIX;
                            String thumbPath = accountDir + thumbName;
                            cells.add(new GalleryCell.ImageGalleryCell(fileName, path, fileExt, thumbPath));
                        } else {
                            // Document and audio cells are titled with the message's original name
                            // rather than the stored file name.
                            cells.add(new GalleryCell.MediaGalleryCell(msg.originalName(), path, fileExt));
                        }
                    }
                }
            }

            return cells;
        }

        /**
         * Skipped for a cancelled load, so only the latest type fills the adapter, on the main thread.
         */
        @Override
        protected void onPostExecute(ArrayList<GalleryCell> result) {
            progressBar.setVisibility(View.GONE);
            if (mediaAdapter != null) {
                mediaAdapter.populateList(result);
            }
            if (result.isEmpty()) {
                mediaAdapter.clearList();
            }
            mediaAdapter.notifyDataSetChanged();

            if (mediaAdapter.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }
        }
    }
}
