/*
 * Locates, lists and deletes zip backups and publishes photos and videos to the gallery, choosing
 * on each call between a MediaStore path for Android Q and later and a direct-file path for older
 * releases. On Q and later, backups are entries under Documents/SafeSwiss in the external files
 * collection, and their filesystem paths come from opening each entry's descriptor and passing it
 * to the native getPathByFd. Below Q, backups are plain files in AppFolders' backup folder. Apart
 * from the native library loaded on first use, no state is kept between calls.
 */
package com.obtenex.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import com.pelravex.core.BackupItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStorage {

	static {
		// getPathByFd is native, so this library must load before any path lookup; if loading
		// fails, class initialization fails with it.
		System.loadLibrary("fileutils");
	}

	static final String APP_NAME = "SafeSwiss";
	private static final String TAG = "MS";

	//\/\/\/\/\/ Backup /\/\/\/\/\/\/\/\/\

	public static String getNewBackupPath(Context context){
		// Passing null makes either branch generate a hex timestamp name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return getNewBackupPathQ(context, null);
		}
		else {
			return getNewBackupPathBelowQ(null);
		}
	}

	public static String getNewBackupPath(Context context, String filename){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return getNewBackupPathQ(context, filename);
		}
		else {
			return getNewBackupPathBelowQ(filename);
		}
	}

	/**
	 * Both branches return an empty array rather than null when nothing can be listed.
	 */
	public static BackupItem[] getBackupList(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return getBackupListQ(context);
		}
		else {
			return getBackupListBelowQ();
		}
	}


	/**
	 * Creates the MediaStore entry first so the file exists, then opens it for writing only long
	 * enough to learn its path; returns an empty string if opening or resolving throws.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private static String getNewBackupPathQ(Context context, String filename) {

		ContentResolver resolver = context.getContentResolver();
		Uri collection =
				MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

		ContentValues fileDetails = new ContentValues();
		fileDetails.put(MediaStore.Files.FileColumns.DISPLAY_NAME,
				filename==null ? createBackupFilename() : filename);
		fileDetails.put(MediaStore.Files.FileColumns.MIME_TYPE,
				"application/zip");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Puts the entry under Documents/SafeSwiss, the folder getBackupListQ filters on, so a
			// new backup shows up in that list.
			fileDetails.put(MediaStore.Audio.Media.RELATIVE_PATH,
					Environment.DIRECTORY_DOCUMENTS + File.separator + APP_NAME);
		}

		Uri pendingUri = resolver.insert(collection, fileDetails);
		Log.d(TAG, "-- " + pendingUri.getPath());

		try {
			ParcelFileDescriptor pfdOut =
					resolver.openFileDescriptor(pendingUri, "w");

			// The descriptor is closed right after its path is read; only the path string leaves
			// this method.
			String filePath = getPathByFd(pfdOut.getFd());
			pfdOut.close();
			return filePath;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String getNewBackupPathBelowQ(String filename){

		// Plain concatenation, so BACKUP_FOLDER must end with a separator for the name to land
		// inside the folder.
		String backupPath =
				AppFolders.getInstance().BACKUP_FOLDER
						+ (filename==null ? createBackupFilename() : filename);

		Log.d(TAG, "-- storeBackup(), backupPath: " + backupPath);

		return backupPath;
	}

	/**
	 * Below Q the path is deleted directly; on Q and later only the last path component is used,
	 * and every entry in the external files collection with that display name is removed.
	 */
	public static void deleteBackup(Context context, String filePath){

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			(new File(filePath)).delete();
			return;
		}

		String filename = Utilities.getLastPathComponent(filePath);

		ContentResolver resolver = context.getContentResolver();
		Uri collection =
				MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

		String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
		String[] selectionArgs = new String[]{filename};

		// result is the number of rows removed, 0 when no entry matched.
		int result = resolver.delete(collection, selection, selectionArgs);
		Log.d(TAG, "-- deleteBackup " + result);

	}

	private static String createBackupFilename(){
		// Uppercase hex of the current millisecond clock: a reading of 255 gives FF.zip and a
		// reading of 4096 gives 1000.zip.
		return String.format("%X" + ".zip", System.currentTimeMillis());
	}

	private static BackupItem[] getBackupListBelowQ(){

		String backupFolderPath = AppFolders.getInstance().BACKUP_FOLDER;
		File dir = new File(backupFolderPath);
		// Only names ending in .zip count as backups; listFiles returns null when the folder is
		// missing or unreadable, which the next check turns into an empty array.
		FileFilter filter = file -> file.getName().endsWith(".zip");
		File[] backupNames = dir.listFiles(filter);

		if (backupNames == null) {
			return new BackupItem[0];
		}

		BackupItem[] backupItems = new BackupItem[backupNames.length];

		int k = 0;
		for (File item : backupNames) {
			String path = item.getPath();
			String name = item.getName();
			long lastModified = item.lastModified();
			BackupItem backupItem = new BackupItem(path, name, lastModified);
			backupItems[k] = backupItem;
			k++;
		}

		return backupItems;
	}

	/**
	 * Queries entries whose relative path contains Documents/SafeSwiss/, then resolves each one to
	 * a filesystem path through its descriptor; entries that can't be opened are skipped, and any
	 * other failure yields an empty array.
	 */
	private static BackupItem[] getBackupListQ(Context context){

		try {
			Uri tableUri = MediaStore.Files.getContentUri("external");
			Log.d(TAG, "-- getContentUri " + tableUri);
			String[] projection = {
					MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DISPLAY_NAME,
					MediaStore.Files.FileColumns.DATE_MODIFIED
			};
			String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
			// The surrounding % wildcards also match deeper folders, such as
			// Documents/SafeSwiss/old/.
			String[] selectionArgs = { "%" + Environment.DIRECTORY_DOCUMENTS
					+ "/" + APP_NAME + "/%" };
			ContentResolver resolver = context.getContentResolver();
			try (Cursor cursor = resolver.query(tableUri, projection,
					selection, selectionArgs, null)) {
				// Cache column indices.
				int nameColumn =
						cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
				int dateColumn =
						cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
				int idColumn =
						cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				List<BackupItem> backups = new ArrayList<>();
				while (cursor.moveToNext()) {
					String name = cursor.getString(nameColumn);
					long modDate = cursor.getLong(dateColumn);
					// Each entry's own URI is the table URI with its _ID appended, e.g. ending in
					// /17 for _ID 17.
					Uri contentUri =
							Uri.withAppendedPath(tableUri, cursor.getString(idColumn));
					String filePath;
					try (ParcelFileDescriptor pfdOut = resolver.openFileDescriptor(contentUri, "r")) {
						filePath = getPathByFd(pfdOut.getFd());
						pfdOut.close();
						Log.d(TAG, "-- fileUri " + contentUri + " - " + filePath + " - " + modDate);
					} catch (Exception e) {
						e.printStackTrace();
						// A row whose descriptor can't be opened is left out rather than failing
						// the whole list.
						continue;
					}
					// DATE_MODIFIED is stored in seconds
					BackupItem backupInfo =
							new BackupItem(filePath, name, modDate * 1000L);

					backups.add(backupInfo);
				}
				BackupItem[] result = backups.toArray(new BackupItem[0]);
				cursor.close();
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new BackupItem[0];
	}

	////// gallery ///////

	public static void saveFileToGallery(Context context, String filePath, boolean isPhoto){

		// isPhoto only matters on Q and later, where it picks the images or the video collection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			saveFileToGalleryBelowQ(context, filePath);
		}
		else {
			saveFileToGalleryQ(context, filePath, isPhoto);
		}

	}

	@SuppressWarnings("deprecation")
	private static void saveFileToGalleryBelowQ(Context context, String filePath){

		Log.d(TAG, "-- saveGallery " + filePath);
		// Below Q the file stays where it is; the broadcast asks the media scanner to index it so
		// the gallery can show it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(filePath);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Copies the file into a new entry under DCIM/SafeSwiss rather than moving it, so the source
	 * file remains afterwards.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private static void saveFileToGalleryQ(Context context, String filePath, boolean isPhoto){

		Log.d(TAG, "-- saveGallery " + filePath);
		File file = new File(filePath);
		Uri contentUri = Uri.fromFile(file);
		ContentResolver resolver = context.getContentResolver();
		String mimeType = resolver.getType(contentUri);
		// When the resolver reports no type, the extension decides it, lowercased so photo.JPG
		// maps like photo.jpg, to image/jpeg.
		if (mimeType == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
		}
		Log.d(TAG, "-- saveGallery mime " + mimeType);
		String displayName = Utilities.getFileNameFromPath(filePath);

		ContentValues fileDetails = new ContentValues();
		fileDetails.put(MediaStore.Files.FileColumns.DISPLAY_NAME,
				displayName);
		fileDetails.put(MediaStore.Files.FileColumns.MIME_TYPE,
				mimeType);

		fileDetails.put(MediaStore.Audio.Media.RELATIVE_PATH,
				Environment.DIRECTORY_DCIM + File.separator + APP_NAME);

		Uri collection =
				isPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Uri pendingUri = resolver.insert(collection, fileDetails);

		try {
			OutputStream out = resolver.openOutputStream(pendingUri);
			InputStream inputStream = new FileInputStream(file);
			// Copies in 32 KB chunks; read returns -1 at end of file, and each pass writes only
			// the bytes actually read.
			byte[] buffer = new byte[32768];
			while (true) {
				int read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}
				out.write(buffer, 0, read);
			}

			inputStream.close();
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the URI can't be opened or resolved, otherwise the path from the native
	 * lookup.
	 */
	public static String getPathFromUri(Context context, Uri uri){
		ContentResolver resolver = context.getContentResolver();
		String path = null;
		try (ParcelFileDescriptor pfdOut = resolver.openFileDescriptor(uri, "r")) {
			path = getPathByFd(pfdOut.getFd());
			pfdOut.close();
			Log.d(TAG, "-- fileUri " + uri + " - " + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Implemented in the fileutils library loaded above; every path this class reports for a
	 * MediaStore entry comes from here.
	 */
	private static native String getPathByFd(int fd);
}
