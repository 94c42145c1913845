/*
 * Shows and edits media auto-download settings. For each of three network types (WiFi, mobile,
 * roaming), a summary line lists which of four media types are enabled, and a separate row toggles
 * whether media is saved to the gallery. The host activity is cast to MainInterface in onAttach,
 * before the view is built, and supplies the current download flags. Each network row opens a
 * dialog of four checkboxes; a change is posted as a SetDownloadOptions event on the default
 * EventBus and then re-read to refresh that network's summary. The gallery option is stored in the
 * "ssprefs" shared preferences under "media_save_to_gallery" and is also pushed to MediaHelper and
 * the core.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelravex.core.KryptCore;
import com.pelravex.core.Log;
import com.pelravex.core.action.SetDownloadOptions;
import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingsMedia extends Fragment {

    Context ctx;
    MainInterface iMain;
    SharedPreferences mPref;
    TextView txtStateWifi, txtStateMobile, txtStateRoaming;
    LinearLayout mMediaOverWiFi, mMediaOverMobile, mMediaWhenRoaming, mMediaStorageType;
    CheckBox chbMediaStorage;

    /**
     * These copy the KryptCore values so the three network types can be passed and compared
     * without qualification; setCheckBoxOnClickListener matches against them to pick which summary
     * view to refresh.
     */
    int NETWORK_TYPE_WIFI = KryptCore.NETWORK_TYPE_WIFI;
    int NETWORK_TYPE_MOBILE = KryptCore.NETWORK_TYPE_MOBILE;
    int NETWORK_TYPE_ROAMING = KryptCore.NETWORK_TYPE_ROAMING;
    // Core media type ids for photo, video, audio and document
    int[] mediaTypes = new int[]{1, 5, 7, 6};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_media, container, false);
        getActivity().setTitle(getResources().getString(R.string.settings_menu_media));
        setHasOptionsMenu(true);
        ctx = getActivity();

        mPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        mMediaOverWiFi = v.findViewById(R.id.media_dl_wifi_setup);
        mMediaOverMobile = v.findViewById(R.id.media_dl_mobile_setup);
        mMediaWhenRoaming = v.findViewById(R.id.media_dl_roaming_setup);
        mMediaStorageType = v.findViewById(R.id.settings_media_storage);
        txtStateWifi = v.findViewById(R.id.media_dl_wifi_state);
        txtStateMobile = v.findViewById(R.id.media_dl_mob_state);
        txtStateRoaming = v.findViewById(R.id.media_dl_roaming_state);
        chbMediaStorage = v.findViewById(R.id.settings_media_storage_checkbox);

        // The summaries and the storage checkbox are filled only when the core is connected;
        // otherwise they keep what the layout inflates with, though the row listeners below are
        // still attached.
        if (iMain.isCoreConnected()) {
            updateMediaDlList(txtStateWifi, NETWORK_TYPE_WIFI);
            updateMediaDlList(txtStateMobile, NETWORK_TYPE_MOBILE);
            updateMediaDlList(txtStateRoaming, NETWORK_TYPE_ROAMING);
            updateStorageType();
        }

        mMediaOverWiFi.setOnClickListener(view -> selectWiFiMediaTypes());
        mMediaOverMobile.setOnClickListener(view -> selectMobileMediaTypes());
        mMediaWhenRoaming.setOnClickListener(view -> selectRoamingMediaTypes());
        // The click is taken on the whole row, and the checkbox only shows state, so its current
        // value is the setting before the toggle. Turning gallery saving off (box checked) goes
        // ahead at once; turning it on goes ahead only if PermissionUtils.canWriteExternalStorage
        // returns true, otherwise nothing changes.
        mMediaStorageType.setOnClickListener(view -> {
            boolean isToGallery = chbMediaStorage.isChecked();
            if (isToGallery || PermissionUtils.canWriteExternalStorage(getActivity())) {
                toggleMediaStorageType(isToGallery);
            }
        });
        return v;
    }

    /**
     * Receives the value currently shown and stores its inverse. For example, false (not saving to
     * gallery) writes true to "media_save_to_gallery" and passes true to MediaHelper and the core.
     * updateStorageType then re-checks the box from the preference just applied.
     */
    public void toggleMediaStorageType(boolean isGalleryOn) {
        mPref.edit().putBoolean("media_save_to_gallery", !isGalleryOn).apply();
        MediaHelper.getInstance().toggleSaveToGalleryOption(!isGalleryOn);
        updateStorageType();
        App.getInstance().getCore().setMediaStorageType(!isGalleryOn);
        Log.d("--- toggleMediaStorageType", isGalleryOn);
    }

    /**
     * Builds a comma-separated list of the labels enabled for networkType by walking mediaTypes
     * and mediaTypeStr in the same index order. For example, if only photo (id 1) and audio (id 7)
     * are enabled, the view shows those two labels joined by ", ". If none are enabled, it shows
     * media_no_media.
     */
    private void updateMediaDlList(TextView textView, int networkType) {
        List<String> list = new ArrayList();
        String[] mediaTypeStr = new String[]{
            getString(R.string.media_type_photo),
            getString(R.string.media_type_video),
            getString(R.string.media_type_audio),
            getString(R.string.media_type_document)
        };

        // The bound of 4 matches both arrays, so adding a media type means extending mediaTypes,
        // mediaTypeStr and the dialog checkboxes together.
        for (int i = 0; i < 4; i++) {
            if (iMain.getDownloadOptions(networkType, mediaTypes[i])) {
                list.add(mediaTypeStr[i]);
            }
        }
        textView.setText(list.size() == 0 ? getString(R.string.media_no_media) : TextUtils.join(", ", list));
    }

    /**
     * Each change posts a SetDownloadOptions event for this network/media pair, then redraws that
     * network's summary by re-querying iMain. A network type matching none of the three constants
     * still posts the event but refreshes no summary.
     */
    private void setCheckBoxOnClickListener(CheckBox checkBox, int networkType, int mediaType){
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            EventBus.getDefault().post(new SetDownloadOptions(networkType, mediaType, isChecked));
            if (networkType == NETWORK_TYPE_WIFI) {
                updateMediaDlList(txtStateWifi, networkType);
            } else if (networkType == NETWORK_TYPE_MOBILE) {
                updateMediaDlList(txtStateMobile, networkType);
            } else if (networkType == NETWORK_TYPE_ROAMING) {
                updateMediaDlList(txtStateRoaming, networkType);
            }
        });
    }

    /**
     * Opens the four-checkbox dialog for WiFi; the mobile and roaming variants below repeat these
     * steps with their own network type and title.
     */
    private void selectWiFiMediaTypes(){
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_media_auto_dl);
        dialog.setTitle(R.string.settings_media_dl_wifi);

        CheckBox photo = (CheckBox) dialog.findViewById(R.id.media_photo);
        CheckBox video = (CheckBox) dialog.findViewById(R.id.media_video);
        CheckBox audio = (CheckBox) dialog.findViewById(R.id.media_audio);
        CheckBox document = (CheckBox) dialog.findViewById(R.id.media_document);

        // The boxes are set from the current flags before any listener is attached, so this
        // initial setChecked posts no events; reversing the order would post a SetDownloadOptions
        // for every box each time the dialog opens.
        photo.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_WIFI, mediaTypes[0]));
        video.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_WIFI, mediaTypes[1]));
        audio.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_WIFI, mediaTypes[2]));
        document.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_WIFI, mediaTypes[3]));

        setCheckBoxOnClickListener(photo, NETWORK_TYPE_WIFI, mediaTypes[0]);
        setCheckBoxOnClickListener(video, NETWORK_TYPE_WIFI, mediaTypes[1]);
        setCheckBoxOnClickListener(audio, NETWORK_TYPE_WIFI, mediaTypes[2]);
        setCheckBoxOnClickListener(document, NETWORK_TYPE_WIFI, mediaTypes[3]);

        dialog.show();
    }

    /**
     * Same steps as the WiFi dialog, using NETWORK_TYPE_MOBILE.
     */
    private void selectMobileMediaTypes(){
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_media_auto_dl);
        dialog.setTitle(R.string.settings_media_dl_mob);

        CheckBox photo = (CheckBox) dialog.findViewById(R.id.media_photo);
        CheckBox video = (CheckBox) dialog.findViewById(R.id.media_video);
        CheckBox audio = (CheckBox) dialog.findViewById(R.id.media_audio);
        CheckBox document = (CheckBox) dialog.findViewById(R.id.media_document);

        photo.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_MOBILE, mediaTypes[0]));
        video.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_MOBILE, mediaTypes[1]));
        audio.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_MOBILE, mediaTypes[2]));
        document.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_MOBILE, mediaTypes[3]));

        setCheckBoxOnClickListener(photo, NETWORK_TYPE_MOBILE, mediaTypes[0]);
        setCheckBoxOnClickListener(video, NETWORK_TYPE_MOBILE, mediaTypes[1]);
        setCheckBoxOnClickListener(audio, NETWORK_TYPE_MOBILE, mediaTypes[2]);
        setCheckBoxOnClickListener(document, NETWORK_TYPE_MOBILE, mediaTypes[3]);

        dialog.show();
    }

    /**
     * Same steps as the WiFi dialog, using NETWORK_TYPE_ROAMING.
     */
    private void selectRoamingMediaTypes(){
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_media_auto_dl);
        dialog.setTitle(R.string.settings_media_dl_roaming);

        CheckBox photo = (CheckBox) dialog.findViewById(R.id.media_photo);
        CheckBox video = (CheckBox) dialog.findViewById(R.id.media_video);
        CheckBox audio = (CheckBox) dialog.findViewById(R.id.media_audio);
        CheckBox document = (CheckBox) dialog.findViewById(R.id.media_document);

        photo.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_ROAMING, mediaTypes[0]));
        video.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_ROAMING, mediaTypes[1]));
        audio.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_ROAMING, mediaTypes[2]));
        document.setChecked(iMain.getDownloadOptions(NETWORK_TYPE_ROAMING, mediaTypes[3]));

        setCheckBoxOnClickListener(photo, NETWORK_TYPE_ROAMING, mediaTypes[0]);
        setCheckBoxOnClickListener(video, NETWORK_TYPE_ROAMING, mediaTypes[1]);
        setCheckBoxOnClickListener(audio, NETWORK_TYPE_ROAMING, mediaTypes[2]);
        setCheckBoxOnClickListener(document, NETWORK_TYPE_ROAMING, mediaTypes[3]);

        dialog.show();
    }

    /**
     * Mirrors the stored gallery flag into the checkbox, falling back to false when the key has
     * never been written.
     */
    private void updateStorageType() {
        boolean isToGallery = mPref.getBoolean("media_save_to_gallery", false);
        chbMediaStorage.setChecked(isToGallery);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        iMain.hideMenuItems(menu, new int[]{}, false);
    }

    /**
     * Runs before onCreateView, so iMain is set before isCoreConnected and getDownloadOptions are
     * called; a host that does not implement MainInterface fails here with a named cause.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            iMain = (MainInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainInterface");
        }
    }
}
