/*
 * Runs every test once per screen, each with that screen's menu entry, RingtoneManager type,
 * shared folder, MediaStore flag and label. A test opens a screen bound to a fresh AudioService,
 * long-presses the first bundled track and picks an entry. It then answers the write-settings
 * dialog, the system settings result and the storage permission request in turn. In the end it
 * checks either the SetRingtoneService start and what it registered, or the refusal toast and that
 * nothing started. Storage is reported mounted before each test, and helpers pump the main looper
 * after each step.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as a sound on each screen, from a row's context menu: Ringtone on 566, Notification sound
 * on 485, Alarm sound on 491.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneJobsTest {

	/**
	 * The folders are Environment.DIRECTORY_RINGTONES, _NOTIFICATIONS and _ALARMS spelled out: this
	 * table is built outside the sandbox, where Environment cannot load.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row's values follow the constructor's order; the first item only names the run.
		return Arrays.asList(new Object[][] {
				{ "Audio569466", Audio569466.class, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
						"Ringtones", MediaStore.Audio.Media.IS_RINGTONE, R.string.ringtone },
				{ "Audio569485", Audio569485.class, R.string.audio_context_menu_notification_sound,
						RingtoneManager.TYPE_NOTIFICATION, "Notifications",
						MediaStore.Audio.Media.IS_NOTIFICATION, R.string.notification_sound },
				{ "Audio569491", Audio569491.class, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
						"Alarms", MediaStore.Audio.Media.IS_ALARM, R.string.alarm_sound } });
	}

	private final Class<? extends Activity> screen;
	/**
	 * Title resource of the context-menu entry that choose(row) picks.
	 */
	private final int entry;
	private final int type;
	private final String directory;
	/**
	 * MediaStore column that must read 1 on the registered copy.
	 */
	private final String flag;
	/**
	 * The sound's name, placed into the refusal toasts.
	 */
	private final int label;
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	public SetRingtoneJobsTest(String name, Class<? extends Activity> screen, int entry, int type, String directory,
			String flag, int label) {
		this.screen = screen;
		this.entry = entry;
		this.type = type;
		this.directory = directory;
		this.flag = flag;
		this.label = label;
	}

	@Before
	public void mounted() {
		// Choosing an entry checks this state, and a test can unmount storage afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void writeSettingsThenStorageThenTrackIsTheDefault() throws Exception {
		// Records the service's broadcasts from now on.
		List<String> broadcasts = SetRingtoneServiceTest.listen(app);
		// Without the write-settings right, choosing an entry opens the confirm dialog first.
		mayWriteSettings(false);
		open();
		int row = firstAssetRow();
		choose(row);

		// The confirm dialog leads to the system's write-settings screen.
		confirm(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		// The screen's request code for the settings screen; the same code is fed back in the
		// refusal test.
		assertEquals(50, settings.requestCode);

		// Back with the right: storage permission is asked for; granting it starts the service.
		mayWriteSettings(true);
		// Returns the result to the request that started the settings screen.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// The result only leads to the storage permission request; nothing starts until that
		// request is answered.
		assertNull(ringtoneStart());
		grantStorage(true);
		Intent start = ringtoneStart();
		assertNotNull(start);
		AudioItem item = adapter().getItem(row);
		assertEquals(item.path, ((AudioItem) start.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).path);
		assertEquals(type, start.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

		// Runs the service on this thread, so its broadcast and MediaStore rows exist at the next
		// line.
		SetRingtoneServiceTest.run(start);

		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
		// The copy is registered in the type's shared folder with its flag, and is that type's default.
		String folder = start.getStringExtra(SetRingtoneService.AUDIO_FOLDER);
		Uri registered = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// A null or empty folder means the track path alone names the asset; otherwise the path is
		// folder/path.
		try (InputStream asset = app.getAssets().open(folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path);
				InputStream copy = app.getContentResolver().openInputStream(registered);
				Cursor values = app.getContentResolver().query(registered, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
						MediaStore.MediaColumns.TITLE, flag }, null, null, null)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
			assertTrue(values.moveToFirst());
			assertEquals(directory, values.getString(0));
			assertEquals(item.title, values.getString(1));
			// The type's flag column holds 1 for the copy.
			assertEquals(1, values.getInt(2));
		}
	}

	@Test
	public void refusalsShowTheirToasts() throws Exception {
		// Both rights are held, so the refusals below come only from the storage state and the
		// track type.
		mayWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int row = firstAssetRow();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(row);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(label)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Marks the row's item in the adapter itself as a live stream, which cannot be set as a
		// sound.
		adapter().getItem(row).type = AudioItem.Type.LIVE_STREAM;
		choose(row);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(label)),
				ShadowToast.getTextOfLatestToast());
		assertNull(ringtoneStart());
	}

	@Test
	public void ringtoneOnADeviceWithoutTelephonyIsRefused() throws Exception {
		// The ringtone entry shows only with telephony; here the phone goes away while the storage
		// permission is being asked for.
		mayWriteSettings(true);
		open();
		// The ringtone entry is named explicitly, so every parameter row asks for a ringtone
		// whatever its own entry is.
		choose(firstAssetRow(), R.string.audio_context_menu_ringtone);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Telephony goes away after the request but before the answer, so the check must run again
		// when the permission result arrives.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		grantStorage(true);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(ringtoneStart());
	}

	@Test
	public void refusingTheDialogOrThePermissionDropsThePendingAction() throws Exception {
		mayWriteSettings(false);
		open();
		int row = firstAssetRow();
		choose(row);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Even coming back later with the right, nothing is pending any more.
		mayWriteSettings(true);
		// Feeds a successful result back with the settings request code; after refusing, no
		// permission request follows.
		shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// With the right now held, choosing asks for storage straight away. Denying it and then
		// granting it afterwards still leaves nothing to start and no default set.
		choose(row);
		grantStorage(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertNull(ringtoneStart());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	/** Opens the screen bound to a running AudioService, and runs the playlist manager it starts. */
	private void open() throws Exception {
		// The binding must be in place before the screen is built, since the screen binds while it
		// opens.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		activity = Robolectric.buildActivity(screen).setup().get();
		PlaybackTest.runPlaylistManagers();
	}

	private TrackListAdapter adapter() {
		return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private int firstAssetRow() {
		// Only bundled tracks qualify, because the copy test reads the track back from the app's
		// assets.
		for (int i = 0; i < adapter().getItemCount(); i++) {
			if (adapter().getItem(i).isAsset()) {
				return i;
			}
		}
		throw new AssertionError("no bundled track");
	}

	private void choose(int row) {
		choose(row, entry);
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	private void choose(int row, int title) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling and idling first make sure the row has a bound view holder to long-press.
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter items = menu.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The context menu appears as a list dialog whose rows are the menu items, so the
			// entry is found by its title text.
			if (activity.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				menu.performItemClick(null, i, items.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + activity.getString(title));
	}

	private void confirm(int button) {
		// The confirm dialog is the support library's AlertDialog, unlike the framework one the
		// context menu uses.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void mayWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		// canWrite follows this app-op mode, and the assertion makes sure the setting took effect.
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	/** Answers the pending storage permission request the way the system does. */
	private void grantStorage(boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		if (granted) {
			// Granted in the shadow before the callback, so the screen's own permission check
			// agrees with the result.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next start of SetRingtoneService, passing over the other services the screen started. */
	private Intent ringtoneStart() {
		Intent started;
		// Each call takes one intent off the queue, so starts of other services, such as the
		// playlist manager, are skipped; null means the queue is empty.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}
}
