/*
 * Feeds backup rows to a ListView: setRows hands over the list, and getView fills a row_backup
 * view with each row's name, date and path. Each time a row is drawn, its name is compared,
 * ignoring case, with the last_uploaded_backup preference, and a matching row gets a backup icon
 * and extra right padding. BackupsRow is the immutable value holding the three strings of one row.
 */
package com.obtenex.settings.backups;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtenex.App;
import com.obtenex.R;

import java.util.ArrayList;

/**
 * Adapter and POJO for a single row in BackupsRow list.
 */

public class AdapterBackupsRow extends BaseAdapter {
    private LayoutInflater lInflater;
    /**
     * Stays null until setRows is called, so setRows must come before the list asks for the count
     * or a view.
     */
    private ArrayList<BackupsRow> objects;
    /**
     * Opened once when the adapter is created and read again each time a row is drawn.
     */
    private SharedPreferences sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

    /**
     * Set the list of rows in BackupsRow list.
     */
    public void setRows(ArrayList<BackupsRow> objects) {
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids follow list order and shift when rows are added or
        // removed.
        return position;
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        // A recycled row view is reused when the list offers one; a new row is inflated only
        // otherwise.
        if (view == null) {
            lInflater = (LayoutInflater) parent.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = lInflater.inflate(R.layout.row_backup, parent, false);
        }

        BackupsRow row = getBackupsRow(position);

        ((TextView) view.findViewById(R.id.row_date)).setText(row.name);
        ((TextView) view.findViewById(R.id.row_code)).setText(row.date);
        ((TextView) view.findViewById(R.id.row_path)).setText(row.path);

        // Because the preference is read on every draw, a changed last uploaded backup shows on
        // the next redraw.
        if (row.name.equalsIgnoreCase(sPref.getString("last_uploaded_backup", ""))) {
            ((TextView) view.findViewById(R.id.row_date)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_backup, 0);
            ((TextView) view.findViewById(R.id.row_date)).setPadding(0, 0, 20, 0);
        } else {
            ((TextView) view.findViewById(R.id.row_date)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.row_date)).setPadding(0, 0, 0, 0);
        }

        return view;
    }

    private BackupsRow getBackupsRow(int position) {
        return ((BackupsRow) getItem(position));
    }

    /**
     * Class for POJO for a single row in BackupsRow
     */

    public static class BackupsRow {
        public final String name;
        public final String date;
        public final String path;

        /**
         * Constructor for the class.
         * @param name The file name of the backup.
         * @param date The displayed date of the backup.
         * @param path The absolute filepath of the backup.
         */
        public BackupsRow(String name, String date, String path) {
            this.name = name;
            this.date = date;
            this.path = path;
        }
    }
}
