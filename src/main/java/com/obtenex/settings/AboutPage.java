/*
 * About screen: it fills its rows from a multi-line string resource with the current year, a fixed
 * client version, and the core and server versions when the core is connected. It wires the
 * license, invite and support rows and rebuilds its views on configuration changes. It relies on
 * the host activity, cast to MainInterface in onAttach, for versions, login, menus and navigation,
 * and it can zip the logs and offer them through the system share sheet.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AboutPage extends Fragment {

    /**
     * Set in onAttach; initViews, menu handling, sharing and invite all go through it.
     */
    MainInterface iMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.about_page, container, false);
        setHasOptionsMenu(true);
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getResources().getString(R.string.drawer_about));
    }

    private void initViews(View root) {
        // One row per line of the resource, and \r?\n accepts both Unix and Windows line endings.
        // Indexes 0 to 3 are read below, so the resource needs at least four lines. Placeholders
        // are either filled, as @year is with the current year, or removed, so "Client @ver"
        // becomes "Client" after replace and trim.
        String[] rows = getString(R.string.about_body).split("\\r?\\n");
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Index 0 is shown as the core version and index 1 as the server version, and only when
        // the core is connected.
        String[] versions=iMain.getCoreVersion();

        ((TextView)root.findViewById(R.id.app_name_copyright)).setText(rows[0].replace("@year",String.valueOf(currentYear)));
        ((TextView)root.findViewById(R.id.client_version_label)).setText(rows[1].replace("@ver","").trim());
        ((TextView)root.findViewById(R.id.client_version)).setText("1.7.6 (170600)");

        //Core status
        if(iMain.isCoreConnected()) {
            ((TextView) root.findViewById(R.id.core_version_label)).setText(rows[2].replace("@core_ver", "").trim());
            ((TextView) root.findViewById(R.id.core_version)).setText(versions[0]);
            ((TextView) root.findViewById(R.id.server_version_label)).setText(rows[3].replace("@serv_ver", "").trim());
            ((TextView) root.findViewById(R.id.server_version)).setText(versions[1]);
        }

        // Both the license and support rows pass the same value, ANIMATION_SLIDE_LEFT, to onShowFragment.
        root.findViewById(R.id.about_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iMain.onShowFragment("LICENSE_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
            }
        });

        // Invite shares a text message with the download link instead of opening another fragment.
        root.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invite();
            }
        });

        root.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iMain.onShowFragment("SUPPORT_FRAG", UIMessage.ANIMATION_SLIDE_LEFT);
            }
        });

        (root.findViewById(R.id.share_logs)).setVisibility(View.GONE);
        (root.findViewById(R.id.separator4)).setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A hidden fragment is left as it is and is not rebuilt for the new configuration.
        if (isHidden()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup root = (ViewGroup) getView();
        if (root != null) {
            // The old children are removed first so the fresh layout replaces them instead of
            // stacking on top.
            root.removeAllViewsInLayout();
        }
        // Inflating with root as parent attaches the new layout to it and returns root, so
        // initViews re-binds texts and listeners on the new children.
        initViews(inflater.inflate(R.layout.about_page, root));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        iMain.hideMenuItems(menu,new int[]{},false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast failure is rethrown with a message naming the activity, so a host without
            // MainInterface fails at attach time.
            iMain = (MainInterface)activity;
        }
        catch(ClassCastException cce)
        {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    public void shareKernelLog() {
        String login = iMain.getAccountLogin();
        String timeLabel= (new SimpleDateFormat("MMddHHmm", Locale.getDefault())).format(new Date());
        // The name is the login, "-logs-", then month, day, hour and minute as eight digits
        // (MMddHHmm), in the temp folder; two shares within the same minute get the same name.
        String fileName = AppFolders.getInstance().TMP_FOLDER + "/" + login + "-logs-" + timeLabel + ".zip";

        try {
             Utilities.Zip zip = new Utilities.Zip(fileName);

             // The current kernel log is always added; the backup and UI logs are added only when
             // their files exist.
             zip.addFile(AppFolders.getInstance().EXT_DIR + "/kernel-log.txt");

             String bkpLog = AppFolders.getInstance().EXT_DIR + "/kernel-log.bak";
             if((new File(bkpLog)).exists())
                 zip.addFile(bkpLog);

             String uiLog = UILog.logPath();
             if((new File(uiLog)).exists())
                zip.addFile(uiLog);

             zip.closeZip();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

         // Any failure while zipping is only printed, and sharing goes ahead only if the zip file
         // exists.
         if(!((new File(fileName)).exists())) {
             return;
         }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("application/zip");

        // From API 24 a content URI from the app's FileProvider, whose authority is the package
        // name plus ".provider", is sent with a read grant; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    getActivity(),
                    App.getInstance().getPackageName()+".provider",
                    new File(fileName))); // android 7+
        }
        else
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fileName));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing kernel-log.zip...");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing kernel-log.zip...");
        startActivity(Intent.createChooser(sendIntent, "Share kernel-log.zip"));
    }

    public void invite() {
        // String.format fills the body's placeholders with the download URL first and then the
        // account login.
        String shareBody = String.format(
                getResources().getString(R.string.invite_users_body),
                getString(R.string.app_download_url), iMain.getAccountLogin()
        );
        String shareInviteTitle = getResources().getString(R.string.drawer_invite);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, shareInviteTitle));
    }

}
