/*
 * Tests playback on each of three screens, one run per screen name. Each test creates a real
 * AudioService and registers its binder as the bind result for that component, so every screen
 * drives the same instance the assertions inspect. Robolectric does not run the services the
 * screens start. run takes them from the shadow application's started-service queue instead: it
 * sends AudioService commands to the instance and runs playlist-manager intents on newly built
 * managers. Every click, tap and wait ends in run, so assertions see the results. Helpers read
 * state back from the views, and the screens opened are kept so teardown can destroy them.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback on each screen: the screen as the app starts it, bound to a real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * 20 s tracks: tests can wait several seconds without a track ending, except where they wait
	 * TRACK_MS on purpose.
	 */
	static final int TRACK_MS = 20_000;
	static final int PREPARE_MS = 100;
	/**
	 * Must stay in the same order as the names in screens() and in the constructor's lookup list.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio569466.class,
			Audio569485.class, Audio569491.class);

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Parameters are names rather than classes, so the {0} test names stay readable.
		return Arrays.asList(new Object[][] { { "Audio569466" }, { "Audio569485" }, { "Audio569491" } });
	}

	private final Class<? extends Activity> screenClass;
	private AudioService service;
	/**
	 * Incremented for each command run delivers, so every command gets a new start id.
	 */
	private int startId;
	/**
	 * Kept in opening order: index 0 is the first screen a test opened, and the last entry is the
	 * newest.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	public PlaybackTest(String screen) {
		// Maps the name to a class by its position; an unknown name gives index -1 and the lookup
		// throws.
		screenClass = SCREENS.get(Arrays.asList("Audio569466", "Audio569485", "Audio569491").indexOf(screen));
	}

	@Before
	public void bindRealService() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
		Context app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bind to the AudioService component returns this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	/** Leaving the screens unregisters their receivers, which would otherwise outlive the test. */
	@After
	public void leaveScreens() {
		for (ActivityController<? extends Activity> screen : opened) {
			// Pause, stop and destroy, in lifecycle order, so that the screens' receivers are
			// unregistered.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void tapOnRowPlaysThatTrack() {
		Activity screen = open(screenClass);
		tapRow(screen, 1);
		// The track is about 1.5 s into playback after preparing.
		wait(PREPARE_MS + 1500);
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(screen, R.id.track_title));
		assertPlaying(screen, true);
		assertEquals(TimeFormatter.format(TRACK_MS), text(screen, R.id.time_total));
		String before = text(screen, R.id.time_current);
		wait(2000);
		// Two more seconds must change the shown current time and move it off zero.
		assertNotEquals(before, text(screen, R.id.time_current));
		assertNotEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void pausePlayAndStop() {
		Activity screen = open(screenClass);
		tapRow(screen, 0);
		wait(PREPARE_MS + 3000);
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertPlaying(screen, false);
		Set<Integer> seen = new HashSet<>();
		// Thirty samples, 100 ms apart, over 3 s of pause.
		for (int i = 0; i < 30; i++) {
			wait(100);
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		// Exactly two distinct visibilities sampled shows the view switching back and forth.
		assertEquals("the current time blinks", 2, seen.size());
		int pausedAt = service.getPosition();

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		// Resumes where it paused, within 500 ms.
		assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 500);
		assertPlaying(screen, true);

		// Stop is a menu item, not a view, so it is clicked through the shadow activity; run
		// delivers the command it starts.
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertPlaying(screen, false);
	}

	@Test
	public void nextAndPrevMoveTheService() {
		Activity screen = open(screenClass);
		tapRow(screen, 0);
		wait(PREPARE_MS + 500);
		click(screen, R.id.next);
		wait(PREPARE_MS + 500);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(screen, R.id.track_title));
		click(screen, R.id.prev);
		wait(PREPARE_MS + 500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(title(0), text(screen, R.id.track_title));

		int last = service.getPlaylist().size() - 1;
		tapRow(screen, last);
		wait(PREPARE_MS + 500);
		// No wait is needed: the service is already stopped once run has delivered the command.
		click(screen, R.id.next); // repeat off: nothing follows the last track
		assertTrue(service.isStopped());
		// Each click on the repeat indicator advances the mode: off, one track, all tracks.
		click(screen, R.id.indicator_repeat); // one track
		click(screen, R.id.indicator_repeat); // all tracks
		tapRow(screen, last);
		wait(PREPARE_MS + 500);
		click(screen, R.id.next);
		wait(PREPARE_MS + 500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	/** Binding again hands the list over, but neither starts nor cancels what PLAY or PAUSE asked. */
	@Test
	public void rebindingWhileTheTappedTrackPreparesKeepsItsCommand() {
		Activity screen = open(screenClass);
		ActivityController<? extends Activity> controller = opened.get(0);
		tapRow(screen, 1);
		// Stopping and restarting the screen makes it bind again while the tapped track is still
		// preparing.
		controller.pause().stop();
		controller.restart().resume();
		wait(PREPARE_MS + 1500);
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(screen, R.id.track_title));
		assertEquals(TimeFormatter.format(TRACK_MS), text(screen, R.id.time_total));
		assertPlaying(screen, true);

		// Pause is clicked before row 0 finishes preparing, so the rebind must keep the paused
		// state.
		tapRow(screen, 0);
		click(screen, R.id.pause);
		controller.pause().stop();
		controller.restart().resume();
		wait(PREPARE_MS + 500);
		assertTrue(service.isPaused());
		assertPlaying(screen, false);
	}

	/** Shuffle draws an order of play; the rows, and what a tap plays, keep row order. */
	@Test
	public void shuffleKeepsTheRowsAndATapPlaysItsRow() {
		Activity screen = open(screenClass);
		List<String> rows = rowTitles(screen);
		for (int i = 0; i < 10; i++) {
			// Each pass turns shuffle on, draws a new order, checks that the rows did not move,
			// and turns it off again.
			click(screen, R.id.indicator_shuffle); // on: a new draw
			assertEquals(rows, rowTitles(screen));
			click(screen, R.id.indicator_shuffle);
		}
		// Left on, so the tap below is made under shuffle.
		click(screen, R.id.indicator_shuffle);
		int last = rows.size() - 1;
		tapRow(screen, last);
		wait(PREPARE_MS + 500);
		assertEquals(rows.get(last), text(screen, R.id.track_title));
		// The bold row is the tapped row, not its place in the drawn order.
		assertEquals(rows.get(last), rowTitles(screen).get(markedRow(screen)));
	}

	/**
	 * With shuffle on, the list's own cursor, the service's Next and Prev and the end of a
	 * track go through the drawn order, each track once. The screen is reopened with shuffle stored
	 * on, so its list draws its own order, until that order is not the row order.
	 */
	@Test
	public void shuffledListGoesThroughTheDrawnOrderOnce() {
		// Opens the next screen in SCREENS, wrapping to the first, and plays its row 0.
		Activity other = open(SCREENS.get((SCREENS.indexOf(screenClass) + 1) % SCREENS.size()));
		tapRow(other, 0); // the service plays another list, so Next and Prev move this list's own cursor
		wait(PREPARE_MS + 500);
		Activity screen = open(screenClass);
		// Shuffle is stored on, so every reopened copy of this screen draws its own order.
		click(screen, R.id.indicator_shuffle);
		List<Integer> rowOrder = new ArrayList<>();
		for (int row = 0; row < rowTitles(screen).size(); row++) {
			rowOrder.add(row);
		}
		List<Integer> drawn = rowOrder;
		// Reopens up to 30 times and stops as soon as a draw differs from the row order.
		for (int attempt = 0; attempt < 30 && drawn.equals(rowOrder); attempt++) {
			// Destroys the newest copy before reopening, so only one copy of this screen is live.
			opened.remove(opened.size() - 1).pause().stop().destroy();
			screen = open(screenClass);
			for (int i = 0; i < rowOrder.size(); i++) {
				// Pressing Prev as many times as there are rows reaches the first of the order
				// from any starting point.
				click(screen, R.id.prev); // repeat off: Prev stops at the first of the order
			}
			// The order is then read by stepping with Next and noting the bold row at each step.
			drawn = new ArrayList<>(Arrays.asList(markedRow(screen)));
			while (drawn.size() < rowOrder.size()) {
				click(screen, R.id.next);
				drawn.add(markedRow(screen));
			}
		}
		assertNotEquals(rowOrder, drawn);
		// Sorting the unique rows back into the full row list proves each row appears exactly
		// once.
		assertEquals(rowOrder, new ArrayList<>(new TreeSet<>(drawn)));
		int last = drawn.size() - 1;
		click(screen, R.id.next); // repeat off: the cursor stays on the last of the order
		assertEquals(drawn.get(last).intValue(), markedRow(screen));
		click(screen, R.id.prev);
		assertEquals(drawn.get(last - 1).intValue(), markedRow(screen));

		// Playing the first drawn row makes the service take over this list.
		tapRow(screen, drawn.get(0));
		wait(PREPARE_MS + 500);
		for (int k = 1; k <= last; k++) {
			// Each wait crosses one track's end, and the service must then be on the next entry of
			// the drawn order.
			wait(TRACK_MS); // the track ends
			wait(PREPARE_MS + 500);
			assertTrue(service.isPlaying());
			assertEquals(drawn.get(k).intValue(), service.getPlaylist().getCurrentIndex());
		}
		click(screen, R.id.prev);
		wait(PREPARE_MS + 500);
		assertEquals(drawn.get(last - 1).intValue(), service.getPlaylist().getCurrentIndex());
		click(screen, R.id.next);
		wait(PREPARE_MS + 500);
		assertEquals(title(drawn.get(last)), text(screen, R.id.track_title));
		click(screen, R.id.next); // repeat off: nothing follows the last of the order
		assertTrue(service.isStopped());
		click(screen, R.id.indicator_repeat); // one track
		click(screen, R.id.indicator_repeat); // all tracks
		tapRow(screen, drawn.get(last));
		// Under repeat all, the end of the last drawn track wraps to the first drawn track.
		wait(PREPARE_MS + TRACK_MS + 500);
		assertTrue(service.isPlaying());
		assertEquals(drawn.get(0).intValue(), service.getPlaylist().getCurrentIndex());
	}

	/** After shuffle is turned off, Next and Prev follow the rows again, whatever was drawn. */
	@Test
	public void shuffleOffFollowsTheRowsAgain() {
		Activity screen = open(screenClass);
		List<String> rows = rowTitles(screen);
		// Eight on-off rounds: however each draw came out, Next from row 0 must reach row 1.
		for (int i = 0; i < 8; i++) {
			click(screen, R.id.indicator_shuffle);
			click(screen, R.id.indicator_shuffle); // off
			tapRow(screen, 0);
			wait(PREPARE_MS + 500);
			click(screen, R.id.next);
			wait(PREPARE_MS + 500);
			assertEquals(rows.get(1), text(screen, R.id.track_title));
		}
		click(screen, R.id.prev);
		wait(PREPARE_MS + 500);
		assertEquals(rows.get(0), text(screen, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		Activity screen = open(screenClass);
		tapRow(screen, 0);
		wait(PREPARE_MS + 500);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		seekBar.setProgress(12_000);
		// setProgress alone does not count as a user drag, so the listener is called with fromUser
		// true, as dragging would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12_000, true);
		run();
		assertTrue(service.getPosition() >= 12_000 && service.getPosition() < 12_500);
		wait(1000);
		// One second later, progress has moved past 12000 ms and stays under 13500 ms.
		assertTrue(seekBar.getProgress() > 12_000 && seekBar.getProgress() < 13_500);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen, R.id.time_current));
	}

	@Test
	public void anotherScreensListDoesNotDriveTheseControls() {
		Activity screen = open(screenClass);
		tapRow(screen, 0);
		wait(PREPARE_MS + 500);
		Activity other = open(SCREENS.get((SCREENS.indexOf(screenClass) + 1) % SCREENS.size()));
		wait(1500);
		assertTrue(service.isPlaying());
		// The second screen shows no track and time 0:00, and offers play, although the service is
		// playing the first screen's list.
		assertEquals(screen.getString(R.string.no_track), text(other, R.id.track_title));
		assertEquals("0:00", text(other, R.id.time_current));
		assertPlaying(other, false);

		tapRow(other, 1);
		wait(PREPARE_MS + 500);
		assertEquals(title(1), text(other, R.id.track_title));
		assertPlaying(other, true);
	}

	@Test
	public void unplayableTrackShowsTheError() {
		Activity screen = open(screenClass);
		AudioItem item = service.getPlaylist().getItem(0);
		// Changes the item in the playlist the service holds after binding, so the tap below tries
		// to play a path that does not exist.
		item.path = "missing.mp3";
		tapRow(screen, 0);
		wait(PREPARE_MS + 500);
		assertTrue(service.isStopped());
		// The error text replaces the track title on the screen.
		assertEquals(screen.getString(R.string.error_unable_to_play, item.title), text(screen, R.id.track_title));
		assertPlaying(screen, false);
	}

	// The app around the screen

	private Activity open(Class<? extends Activity> screenClass) {
		// setup takes the activity through its start-up lifecycle; run then delivers what that
		// start-up began.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		opened.add(controller);
		run();
		return controller.get();
	}

	/**
	 * Lets the main looper run (the player's seeks and callbacks are posted to it), then hands what
	 * the screens started to the services, as the system would.
	 */
	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// An intent without a component gets an empty name, matches neither branch and is
			// dropped.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (name.equals(AudioService.class.getName())
					&& !intent.getAction().endsWith("audio.action.START")) {
				service.onStartCommand(intent, 0, ++startId);
			} else if (name.endsWith("_PlaylistManager")) {
				runManager(intent);
			}
			// Idles after each intent, because a delivered command can queue further services,
			// which the loop then picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the playlist managers the screens started, as the system would, and delivers their broadcasts. */
	static void runPlaylistManagers() {
		// Like run, but delivers only playlist-manager intents and drops all the rest; it is
		// static, so it needs no test instance.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Unlike run, this assumes every queued intent names a component.
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
				runManager(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void runManager(Intent intent) {
		try {
			// onHandleIntent is protected, so it is looked up on IntentService and made
			// accessible.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Class<? extends IntentService> manager = Class.forName(intent.getComponent().getClassName())
					.asSubclass(IntentService.class);
			// Builds and creates a new manager for this intent, then runs its work synchronously
			// on the test thread.
			handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure fails the test.
			throw new AssertionError(e);
		}
	}

	private void wait(int ms) {
		// run before the wait delivers commands already queued; run after it delivers those
		// started as time passed.
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		run();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void tapRow(Activity screen, int row) {
		// A row that has not been laid out has no view holder, and this call then throws.
		drawRows(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
		run();
	}

	/** The rows, drawn afresh. */
	private static RecyclerView drawRows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Rebinds and lays out the list 480 by 4000 px, so the holders show current data.
		list.getAdapter().notifyDataSetChanged();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static List<TextView> rowTitleViews(Activity screen) {
		RecyclerView list = drawRows(screen);
		List<TextView> views = new ArrayList<>();
		for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
			views.add(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_row_title));
		}
		return views;
	}

	private static List<String> rowTitles(Activity screen) {
		List<String> titles = new ArrayList<>();
		for (TextView view : rowTitleViews(screen)) {
			titles.add(view.getText().toString());
		}
		return titles;
	}

	/** The row that the screen marks current, in bold; -1 for none. */
	private static int markedRow(Activity screen) {
		List<TextView> views = rowTitleViews(screen);
		for (int row = 0; row < views.size(); row++) {
			// A row with a null typeface counts as not bold; the first bold row is returned.
			if (views.get(row).getTypeface() != null && views.get(row).getTypeface().getStyle() == Typeface.BOLD) {
				return row;
			}
		}
		return -1;
	}

	private String title(int index) {
		// Reads the title from the playlist the service holds, not from the screen's views.
		return service.getPlaylist().getItem(index).title;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void assertPlaying(Activity screen, boolean playing) {
		// Playing shows pause; otherwise pause is hidden.
		assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		// Play's visibility must always be the opposite of playing.
		assertFalse(playing == (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
	}
}
