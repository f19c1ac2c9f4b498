/*
 * Drives the three screens and their playlist-manager services under Robolectric, and records
 * every manager broadcast as a short string so a test can compare a whole sequence at once. A test
 * opens a screen through an ActivityController and lets PlaybackTest's helpers hand the started
 * manager intents to the services. It then inspects the screen's private playlist by reflection
 * and counts the rows of its RecyclerView. Each test gets a freshly bound AudioService. Afterwards
 * the opened screens are torn down, the recorder is unregistered and every manager's saved
 * playlist file is deleted, so no test sees another's files or broadcasts. The later tests call
 * Playlist, its loader and expander, and the managers' age and cancel rules directly.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The playlist jobs through the screens and their playlist managers, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	/**
	 * Prefix of every manager extra, completed with a key such as "STATUS", "FILENAME" or
	 * "MAX_AGE_MILLISECS".
	 */
	private static final String EXTRA = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.";
	/**
	 * The file the expandable screen's manager reads and writes; leave() deletes it along with the
	 * other two.
	 */
	private static final String FILE_66 = "Audio569466_playlist.json";
	/**
	 * Screen simple names; helpers build each one's manager class, playlist file and track_* array
	 * names by concatenation.
	 */
	private static final String[] MANAGERS = { "Audio569466", "Audio569485", "Audio569491" };

	private final Context app = RuntimeEnvironment.getApplication();
	/** "ACTION" or "ACTION STATUS" of each broadcast the managers sent, in order. */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Every controller a test opens, so leave() can take each through pause, stop and destroy.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	/**
	 * Created anew before each test and returned from bindService; tests read and replace its
	 * playlist directly.
	 */
	private AudioService service;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Keeps only the text after the last dot. For example,
			// "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND". A broadcast without a status has no trailing space.
			broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void bindServiceAndListen() {
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screens bind to AudioService on start; this makes Robolectric answer that bind with
		// this test's service binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		IntentFilter filter = new IntentFilter();
		// A filter matches an intent only if it lists each of the intent's categories, so this
		// lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String screen : MANAGERS) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				// One filter takes all fifteen manager actions, so the single recorder hears every
				// screen's manager.
				filter.addAction("com.branodor.syubbanulmuslimin." + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void leave() {
		for (ActivityController<? extends Activity> screen : opened) {
			// Walks each screen through the normal leaving order before the receiver goes away.
			screen.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (String screen : MANAGERS) {
			// Deleting a file that was never written just returns false, so screens that saved
			// nothing are harmless here.
			app.deleteFile(screen + "_playlist.json");
		}
	}

	// Jobs

	@Test
	public void listsThatAreNotExpandableAreBuiltAtOnce() throws Exception {
		// These two screens' lists are not expandable (see
		// expandabilityFollowsTheShippedTrackTypes). Each one is built from its arrays while
		// opening, so no manager is started and nothing is broadcast.
		for (Class<? extends Activity> screenClass : new Class[] { Audio569485.class, Audio569491.class }) {
			Activity screen = open(screenClass);
			String name = screenClass.getSimpleName();
			assertTrue("no manager asked", broadcasts.isEmpty());
			String[] titles = app.getResources().getStringArray(array(name + "_track_titles"));
			Playlist list = playlistOf(screen);
			assertEquals(titles.length, rows(screen).getAdapter().getItemCount());
			assertEquals(titles[1], list.getItem(1).title);
			// The list id is the screen's full class name, while folder is its simple name.
			assertEquals(screenClass.getName(), list.id);
			assertEquals(name, list.folder);
			assertTrue(list.getItem(0).isAsset());
		}
	}

	@Test
	public void expandableListIsLoadedOrExpandedSavedAndRefreshed() throws Exception {
		// setup() runs create, start and resume; while opening, the expandable screen starts its
		// manager with a LOAD.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Audio569466.class).setup();
		opened.add(controller);
		Activity screen = controller.get();
		// Peeking leaves the intent queued, so run() still delivers it to the manager.
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(FILE_66, load.getStringExtra(EXTRA + "FILENAME"));
		// The screen accepts a saved list only if it is at most 86400000 ms, that is 24 hours,
		// old.
		assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
		run();
		// No file exists yet. The load reports NOT_FOUND, then the manager expands the shipped
		// arrays and saves the result, which creates FILE_66.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertEquals(3, rows(screen).getAdapter().getItemCount());
		assertEquals(Audio569466.class.getName(), playlistOf(screen).id);
		assertEquals("Audio569466", playlistOf(screen).folder);
		assertTrue(app.getFileStreamPath(FILE_66).exists());

		Menu menu = shadowOf(screen).getOptionsMenu();
		// While the manager works, the refresh item shows progress in its action view. The refresh
		// skips the load and goes straight to expand and save.
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		assertTrue("progress shows", menu.findItem(R.id.refresh).isActionViewExpanded());
		broadcasts.clear();
		run();
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertFalse("progress ends", menu.findItem(R.id.refresh).isActionViewExpanded());

		broadcasts.clear();
		// Stopping the screen sends a save on its own. The SAVED broadcast stays in the list,
		// which is why the reload after restart is read at index 1.
		controller.pause().stop();
		run();
		assertEquals("leaving saves", "[PLAYLIST_SAVED]", broadcasts.toString());
		controller.restart().start().resume();
		run();
		assertEquals("coming back reloads", "PLAYLIST_LOADED", broadcasts.get(1));
		assertEquals(3, rows(screen).getAdapter().getItemCount());
	}

	@Test
	public void turningWhileABundledTracksInfoLoadsBeforeTheListIsBackShowsItsTitle() throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Audio569466.class).setup();
		opened.add(controller);
		run();
		// A no-op executor keeps the track-info task from ever finishing, so the info load is
		// still pending during the recreation.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the track's info is still loading
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		// Calls the screen's context handler directly with a bare menu item; the title checked
		// below is the first shipped track's.
		controller.get().onContextItemSelected(trackInfo);

		// Gives a new activity instance; its playlist stays null because no manager runs before
		// the check.
		controller.recreate();
		Activity screen = controller.get();
		assertNull("the list is loading again", playlistOf(screen));
		// Android shows and prepares the busy dialog again after recreation; Robolectric leaves it out.
		screen.showDialog(3);
		// Lets the dialog prepare. With the playlist null, the title can only come from state the
		// screen kept across recreation.
		shadowOf(Looper.getMainLooper()).idle();

		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals(app.getResources().getStringArray(R.array.Audio569466_track_titles)[0], title.getText().toString());
	}

	@Test
	public void anExpandedListReplacesTheCopyThatTheServicePlays() {
		for (String screen : MANAGERS) {
			Playlist seed = shipped(screen);
			// The service and the manager start out holding the same seed object, so the
			// assertSame below shows both were switched to the list the expand produced.
			service.setPlaylist(seed);
			setCurrentPlaylist(screen, seed);
			runManager(screen, new Intent("com.branodor.syubbanulmuslimin." + screen + ".PlaylistManager.action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types")));
			assertSame(screen, currentPlaylist(screen), service.getPlaylist());
		}
	}

	@Test
	public void prevAndNextMoveTheListsOwnCursorWhenNotPlaying() throws Exception {
		// Because the service plays a different list, prev and next on this screen must move only
		// its own list's cursor and start no service.
		service.setPlaylist(shipped("Audio569485")); // another screen's list is the service's
		Activity screen = open(Audio569491.class);
		Playlist list = playlistOf(screen);
		int[] redraws = { 0 };
		rows(screen).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// -1 means no current track. Two next clicks give 0 and then 1, and prev goes back to 0.
		// Each click notifies the adapter once, which gives three onChanged calls.
		assertEquals(-1, list.getCurrentIndex());
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		assertEquals(1, list.getCurrentIndex());
		screen.findViewById(R.id.prev).performClick();
		assertEquals(0, list.getCurrentIndex());
		assertEquals(3, redraws[0]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void managerErrorsAreBroadcastWithTheirState() {
		for (String screen : MANAGERS) {
			broadcasts.clear();
			String action = "com.branodor.syubbanulmuslimin." + screen + ".PlaylistManager.action.";
			// A LOAD with no FILENAME fails to load, and a SAVE with no current list fails to
			// save; each failure is broadcast as ERROR with its state.
			runManager(screen, new Intent(action + "LOAD"));
			setCurrentPlaylist(screen, null);
			runManager(screen, new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
			assertEquals(screen, "[ERROR ERROR_LOADING, ERROR ERROR_SAVING]", broadcasts.toString());
		}
	}

	// Rules the jobs rest on

	@Test
	public void loaderSavesAndReadsAListInPrivateFiles() throws Exception {
		Playlist list = shipped("Audio569466");
		// A non-default index and repeat mode, so the read-back shows both are stored in the file.
		list.setCurrentIndex(1);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The loader stamps the save time; it must fall between this moment and the moment after
		// open().
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(app, FILE_66);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, FILE_66);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist read = loader.readPlaylist(app);
		assertTrue(read.isSamePlaylist(list));
		assertTrue(read.hasSameTracks(list));
		assertEquals("Audio569466", read.folder);
		assertEquals(1, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		// The player state comes back as Stopped.
		assertEquals(AudioService.State.Stopped, read.playerState);

		try {
			new Playlist.PlaylistLoader().open(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// With the stop reason already CANCELLED, open() returns without reading the file, so the
		// timestamp stays 0.
		cancelled.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
		cancelled.open(app, FILE_66);
		assertTrue(cancelled.isCancelled());
		assertEquals(0, cancelled.timestamp);
	}

	@Test
	public void managerAcceptsFreshFilesOnlyAndDropsCancelledLoads() throws Exception {
		Intent load = new Intent("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", "Audio569485_playlist.json");
		// Saved just now, so the first LOAD, which has no MAX_AGE extra, passes the default age
		// check.
		new Playlist.PlaylistLoader(shipped("Audio569485")).save(app, "Audio569485_playlist.json");
		runManager("Audio569485", load);
		// 25 hours old is past the default 24-hour limit, so the result is STALE.
		setTimestamp("Audio569485_playlist.json", System.currentTimeMillis() - 25 * 3600000L);
		runManager("Audio569485", load);
		// A timestamp one hour in the future is also STALE, so files stamped after now are
		// rejected.
		setTimestamp("Audio569485_playlist.json", System.currentTimeMillis() + 3600000L);
		runManager("Audio569485", load);
		// A max age of 0 accepts even the future-stamped file, so zero turns the freshness check
		// off.
		runManager("Audio569485", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED]",
				broadcasts.toString());

		broadcasts.clear();
		Audio569485_PlaylistManager manager = Robolectric.buildService(Audio569485_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.CANCEL"), 0, 1);
		// CANCEL went to this same instance, and handle() then runs the LOAD on it synchronously.
		// The cancel mark is therefore seen, and the load ends with CANCELLED_LOADING.
		handle(manager, load);
		assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());
	}

	@Test
	public void expandabilityFollowsTheShippedTrackTypes() {
		// Only Audio569466's shipped track types make a list that can be expanded.
		assertTrue(Playlist.isExpandable(app, R.array.Audio569466_track_types, R.array.Audio569466_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio569485_track_types, R.array.Audio569485_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio569491_track_types, R.array.Audio569491_track_files));
	}

	@Test
	public void cursorAndIndexRules() {
		Playlist list = shipped("Audio569466");
		// Out-of-range indices in both directions return null instead of throwing.
		assertNull(list.getItem(-1));
		assertNull(list.getItem(list.size()));
		assertFalse(list.isValidIndex(list.size()));
		assertEquals(-1, list.getCurrentIndex());
		assertEquals(-1, list.indexOf("nothing.ogg"));
		assertEquals(1, list.indexOf(list.getItem(1).path));
		assertFalse(list.isSamePlaylist(null));

		// From -1 with repeat off, previous lands on 0 and does not wrap. Next on the last track
		// stays there.
		list.previous();
		assertEquals("repeat off: no wrap", 0, list.getCurrentIndex());
		list.setCurrentIndex(list.size() - 1);
		list.next(Playlist.ChangeReason.MANUAL);
		assertEquals(list.size() - 1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, next on the last track wraps to 0, and previous on 0 wraps back to the
		// last.
		list.next(Playlist.ChangeReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(list.size() - 1, list.getCurrentIndex());

		AudioItem current = list.getCurrentItem();
		// Shuffling keeps the same current item object, with the cursor following it to its new
		// position.
		list.shuffle();
		assertSame(current, list.getCurrentItem());
		assertTrue(AudioItem.areSame(current, list.getItem(list.indexOf(current))));
		assertFalse(current.isSameAs(AudioItem.empty()));
	}

	// The app around the screens and managers

	private Activity open(Class<? extends Activity> screenClass) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		opened.add(controller);
		// Runs the manager the screen started, so an expandable screen has its list before the
		// caller looks.
		run();
		return controller.get();
	}

	/** Hands the managers what the screens started, as the system would, and delivers the broadcasts. */
	private void run() {
		PlaybackTest.runPlaylistManagers();
	}

	private void runManager(String screen, Intent intent) {
		// Builds the manager's class name from the screen, for example
		// "com.branodor.syubbanulmuslimin.Audio569485_PlaylistManager".
		intent.setComponent(new ComponentName(app, getClass().getPackage().getName() + "." + screen + "_PlaylistManager"));
		PlaybackTest.runManager(intent);
		// Idling the main looper delivers broadcasts that were posted to it during the manager's
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void handle(android.app.IntentService manager, Intent intent) throws Exception {
		// onHandleIntent is protected, so reflection is the way to run one intent directly on an
		// existing instance.
		java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each manager keeps its own static current list; any name other than the first two falls
	 * through to Audio569491's manager.
	 */
	private static void setCurrentPlaylist(String screen, Playlist playlist) {
		if (screen.equals("Audio569466")) {
			Audio569466_PlaylistManager.setCurrentPlaylist(playlist);
		} else if (screen.equals("Audio569485")) {
			Audio569485_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio569491_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	private static Playlist currentPlaylist(String screen) {
		if (screen.equals("Audio569466")) {
			return Audio569466_PlaylistManager.getCurrentPlaylist();
		}
		return screen.equals("Audio569485") ? Audio569485_PlaylistManager.getCurrentPlaylist()
				: Audio569491_PlaylistManager.getCurrentPlaylist();
	}

	/** The list a screen builds from its shipped arrays. */
	private Playlist shipped(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The id is the package plus the screen name, which equals the screen's full class name,
		// just as the screens set it.
		expander.path = screen + "/playlist_test";
		expander.id = getClass().getPackage().getName() + "." + screen;
		return expander.fromResources(app, array(screen + "_track_files"), array(screen + "_track_titles"),
				array(screen + "_track_descriptions"), array(screen + "_track_types")).build();
	}

	private int array(String name) {
		// Looks up an array resource by name; a name that does not exist gives 0.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	private void setTimestamp(String file, long timestamp) throws Exception {
		String text;
		try (Scanner in = new Scanner(app.openFileInput(file), "UTF-8")) {
			// The "\\A" delimiter makes the whole file a single token.
			text = in.useDelimiter("\\A").next();
		}
		// Rewrites only the "timestamp" field and keeps the rest of the saved list.
		JSONObject json = new JSONObject(text).put("timestamp", timestamp);
		try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Playlist playlistOf(Activity screen) throws Exception {
		// Reads the screen's private playlist field, which is null while a load is still pending.
		Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(screen);
	}

	private static RecyclerView rows(Activity screen) {
		// The track list that every screen shows its rows in.
		return screen.findViewById(R.id.recycler);
	}
}
