package com.obtenex.media.explorer;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides file explorer to select a file location.<br/>
 * End user can use this to explore his/her storage to find a file.<br/>
 * When user select a file, path of the file will be return via intent as a result. <br/> <br/>
 *
 * <p>*Intent extra data on selection : { document_path }**
 *
 */
public class FileExplorer extends ListActivity {

    private final String TAG = "FileExplorer";

    private final String imageFileExtensions[] = {"jpg", "jpeg","png","bmp","gif"};
    private String rootPath;
    private TextView currentPath;
    private ExplorerAdapter explorerAdapter;
    private List<String> pathArray;
    private ArrayList<ExplorerCell> cells;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        currentPath = findViewById(R.id.current_path);

        // initiate the list
        cells = new ArrayList<>();
        explorerAdapter = new ExplorerAdapter(this, cells);

        rootPath = AppFolders.getInstance().ROOT_DIR;

        getDir(rootPath);

    }

    /**
     * Rebuilds cells and pathArray in step: pathArray entry i is the target of cell i, so both
     * lists must always be appended in the same order.
     */
    private void getDir(String dirPath) {
        cells.clear();
        explorerAdapter.clear();
        explorerAdapter.notifyDataSetChanged();

        currentPath.setText(String.format(getString(R.string.file_explorer_location), dirPath));

        pathArray = new ArrayList<>();
        File dir = new File(dirPath);

        // create a filter to filter folders as well as files
        FileFilter filter = file -> !file.isHidden() && file.canRead();

        // only retrieve files that match given filter
        File[] files = dir.listFiles(filter);
        // A folder that can't be listed shows no entries.
        if (files == null) files = new File[0];

        // if we are not at top parent directory then add default buttons
        // that performs as follow : home, up
        // if we are at the top parent directory then we're not going to add
        // any buttons
        if (!dirPath.equals(rootPath)) {
            // The shortcut row shows the full root path and jumps straight back to it.
            cells.add(new ExplorerCell(rootPath, "", ExplorerCell.FOLDER));
            // add the tied path to the item above
            pathArray.add(rootPath);

            // The "../" row maps to the parent of the directory being shown.
            cells.add(new ExplorerCell("../", "", ExplorerCell.FOLDER));
            // add the tied path to the item above
            pathArray.add(dir.getParent());

        }

        for (File file : files) {
            // add the file path to the list
            pathArray.add(file.getPath());
            long fileBytesLength;
            if (file.isDirectory()) {
                cells.add(new ExplorerCell(file.getName() + "/", getString(R.string.file_explorer_folder),
                        ExplorerCell.FOLDER));
            } else {
                String path = file.getPath();
                // Divides by 1000 and truncates, so 1999 bytes shows as "1 KB".
                fileBytesLength = Utilities.getFileSize(path) / 1000; // Kilobytes
                // Non-image files get the DOCUMENT marker so the adapter shows a generic icon; the
                // real path is still kept in pathArray.
                if (!isImage(path))
                    path = ExplorerCell.DOCUMENT;
                cells.add(new ExplorerCell(file.getName(), fileBytesLength + " KB", path));
            }
        }
        // A new adapter over the same rebuilt list is set, so the ListView shows the new
        // directory.
        explorerAdapter = new ExplorerAdapter(this, cells);

        setListAdapter(explorerAdapter);
    }

    private boolean isImage(String file) {
        // Takes the text after the last dot, so "photo.JPG" gives "JPG", matched
        // case-insensitively. With no dot, the whole path is compared.
        String extension = file.substring(file.lastIndexOf(".")+1,file.length());
        for (String allowedExtension: imageFileExtensions) {
            if (extension.equalsIgnoreCase(allowedExtension))
                return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The position indexes pathArray directly, which works because it parallels the cell list.
        File file = new File(pathArray.get(position));

        if (file.isDirectory()) {
            // An unreadable directory only shows an alert, and its OK button just dismisses it.
            if (file.canRead()) {
                getDir(pathArray.get(position));
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_action_warning)
                        .setTitle(String.format(getString(R.string.file_explorer_cant_be_read), file.getName()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        } else {

            // The selected file's full path goes back to the caller as "document_path".
            Intent intent = new Intent();
            intent.putExtra("document_path",file.getPath());
            setResult(RESULT_OK, intent);
            finish();

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing here sets no result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
