package com.obtenex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.obtenex.App;
import com.obtenex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files, time formatting, sounds, keyboard and animations.
 */
public class Utilities {

    private static final String TAG = "Utilities";
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";
    private static final int MAX_NAME_LENGTH = 20;

    public static int dp(int value) {
        return (int) Math.ceil(App.getInstance().getResources().getDisplayMetrics().density * value);
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Files

    /**
     * Null and "" count as missing.
     */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    public static String getLastPathComponent(String path) {
        return new File(path).getName();
    }

    /**
     * A unique file name that starts with the chat id, e.g. "12_<uuid>.jpg".
     */
    public static String generateName(String ext, int chatId) {
        return chatId + "_" + UUID.randomUUID() + ext;
    }

    public static boolean copyFile(String src, String dst) {
        try {
            return copy(new FileInputStream(src), dst);
        } catch (IOException e) {
            UILog.e(TAG, "copyFile(): ", e);
            return false;
        }
    }

    /**
     * A file Uri gives its path. A content Uri gives the file path its provider reports, or null
     * when it reports none.
     */
    public static String getPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = App.getInstance().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            UILog.e(TAG, "getPathFromUri(): ", e);
        }
        return null;
    }

    /**
     * Copies the content into TMP_FOLDER under a generated name with extension ext (no dot).
     * Returns the new path, or null when the copy fails.
     */
    public static String copyFileToTmpFolder(Uri uri, String ext) {
        return copyToTmp(uri, generateName("." + ext, 0));
    }

    /**
     * Copies content that has no file path into TMP_FOLDER under its display name. Returns the
     * new path, or null when the copy fails.
     */
    public static String getDriveFilePath(Uri uri) {
        String name = null;
        try (Cursor cursor = App.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception e) {
            UILog.e(TAG, "getDriveFilePath(): ", e);
        }
        return copyToTmp(uri, TextUtils.isEmpty(name) ? generateName("", 0) : new File(name).getName());
    }

    private static String copyToTmp(Uri uri, String name) {
        String path = AppFolders.getInstance().TMP_FOLDER + name;
        try {
            InputStream in = App.getInstance().getContentResolver().openInputStream(uri);
            return in != null && copy(in, path) ? path : null;
        } catch (IOException | SecurityException e) {
            UILog.e(TAG, "copyToTmp(): ", e);
            return null;
        }
    }

    private static boolean copy(InputStream in, String dst) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return true;
    }

    /**
     * Duration of a media file in milliseconds, 0 when it can't be read.
     */
    public static long getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            UILog.e(TAG, "getDuration(): ", e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Lowercase hex MD5 of the text.
     */
    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void arrayReverse(Object[] array) {
        Collections.reverse(Arrays.asList(array));
    }

    /**
     * "a", "b" gives "a, b".
     */
    public static String convertStringArrayToCommaSeparatedString(String[] array) {
        return TextUtils.join(", ", array);
    }

    public static String adjustNameLength(Context context, String name) {
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) + "\u2026" : name;
    }

    /**
     * Zip archive written file by file; each file is stored under its own name.
     */
    public static class Zip {
        private final ZipOutputStream out;

        public Zip(String zipPath) throws IOException {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
        }

        public void addFile(String path) throws IOException {
            out.putNextEntry(new ZipEntry(new File(path).getName()));
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            out.closeEntry();
        }

        public void closeZip() throws IOException {
            out.close();
        }
    }

    // Date and time

    /**
     * The date, with the time of day when withTime is set.
     */
    public static String representDate(Context context, long millis, boolean withTime) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (withTime) flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * The time of day for today, else the date.
     */
    public static String representDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.isToday(millis)
                ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Formats millis with pattern in UTC, so a duration of 65000 with "mm:ss" gives "01:05".
     */
    public static String representTime(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * A duration in milliseconds as "m:ss", or "H:mm:ss" from one hour on.
     */
    public static String representTime(long millis) {
        return representTime(millis, millis >= DateUtils.HOUR_IN_MILLIS ? "H:mm:ss" : "m:ss");
    }

    /**
     * A duration in seconds, formatted like representTime(long).
     */
    public static String representTime(int seconds) {
        return representTime(seconds * 1000L);
    }

    // Sounds

    /**
     * Plays the message tone chosen in UserSettings, unless in-app tones are off.
     */
    public static void playMessageSound(Context context, boolean outgoing) {
        SharedPreferences prefs = context.getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("msgInAppTones", true)) {
            return;
        }
        initPlaySound(context, outgoing
                ? UserSettings.getInstance().outgoingMessageSound
                : UserSettings.getInstance().incomingMessageSound);
    }

    /**
     * Plays an asset once; the player is released when it completes.
     */
    public static void initPlaySound(Context context, String assetName) {
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetName)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // MediaPlayer reports a bad source with runtime exceptions as well as IOException.
            UILog.e(TAG, "initPlaySound(): ", assetName, " ", e);
            player.release();
        }
    }

    // Keyboard, network, apps

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean areGoogleMapsInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(MAPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers to open the store page of Google Maps.
     */
    public static void installGoogleMapsDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.maps_not_installed)
                .setPositiveButton(R.string.yes, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MAPS_PACKAGE))))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    // Animations

    /**
     * A pulse on view: it fades out and back in, repeating until stopAnimation when repeat is
     * set. fillAfter keeps the faded state once a single pulse ends.
     */
    public static void startAnimation(Context context, View view, boolean fillAfter, boolean repeat) {
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(repeat ? Animation.INFINITE : 1);
        pulse.setFillAfter(fillAfter);
        view.startAnimation(pulse);
    }

    public static void stopAnimation(View view) {
        view.clearAnimation();
    }

    public static void startAnimationResource(Context context, View view, int animRes) {
        view.startAnimation(AnimationUtils.loadAnimation(context, animRes));
    }

    /**
     * Codes are UIMessage.ANIMATION_*; 101 and unknown codes leave the transaction unanimated.
     */
    public static void setTransactionAnimation(FragmentTransaction transaction, int code) {
        switch (code) {
            case UIMessage.ANIMATION_SLIDE_LEFT:
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                break;
            case UIMessage.ANIMATION_SLIDE_RIGHT:
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case UIMessage.ANIMATION_SCALE:
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_MATCH_ACTIVITY_OPEN);
                break;
            case UIMessage.ANIMATION_ALPHA_IN_OUT:
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }
}
