/*
 * Runs each request on the IntentService worker thread, one at a time. It opens the source stream,
 * inserts a MediaStore audio row flagged for the chosen sound type, copies the bytes into that
 * row's output stream, then makes it the default. Any failure along the way leaves the result at
 * ERROR, and exactly one broadcast is sent per intent.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers the copy
 * with the MediaStore and makes it the default sound of that type. The outcome is broadcast
 * locally as RINGTONE_SET or ERROR, with category DEFAULT.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR and becomes RINGTONE_SET only after the copy and the default are both
		// done, so an exception or a null row sends ERROR.
		String result = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// Without the extra, the sound becomes the phone ringtone.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			String name;
			InputStream in;
			// An asset is read from under the playlist folder (folder "audio" and path "a.mp3" give
			// "audio/a.mp3"); any other item is read from its URL. The copy keeps the source's name.
			if (item.isAsset()) {
				name = new File(item.path).getName();
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path);
			} else {
				name = Uri.parse(item.path).getLastPathSegment();
				in = new URL(item.path).openStream();
			}
			// The source is opened before the row is inserted, so a source that cannot be opened
			// fails without adding a row; try-with-resources closes it on every path.
			try (InputStream input = in) {
				Uri uri = register(name, item.title, type);
				if (uri != null) {
					try (OutputStream out = getContentResolver().openOutputStream(uri)) {
						byte[] buffer = new byte[8192];
						int count;
						while ((count = input.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					}
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = RINGTONE_SET;
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Adds the row for the copy in the shared Ringtones, Notifications or Alarms folder. From
	 * Android 10 the MediaStore places the file itself and refuses a path; before, the row names
	 * the file, and a row left by an earlier copy to the same file is removed first, so setting
	 * the same track again inserts afresh. Returns null when the MediaStore does not take the row.
	 */
	private Uri register(String name, String title, int type) {
		// TYPE_ALARM maps to Alarms, TYPE_NOTIFICATION to Notifications, and any other type,
		// including TYPE_RINGTONE, to Ringtones.
		String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// At most one of the three flags is true; a type outside the three sets none of them,
		// while the file still goes to Ringtones.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			// Creates the public folder when it does not yet exist, before the row points a file
			// into it.
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		}
		// A refused row makes onHandleIntent broadcast ERROR without copying anything.
		return getContentResolver().insert(table, values);
	}
}
