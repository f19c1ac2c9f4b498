/*
 * Tests AudioService on its own, with no screen in front of it. Each test makes the shadow player
 * report fixed-length tracks, creates the service and gives it a playlist built from resources. It
 * then drives the service with start commands and moves the main looper's clock forward, because
 * the shadow player prepares and finishes tracks only as that clock advances. A receiver
 * registered before the service is created collects error broadcasts. It is unregistered after
 * each test, so error assertions see only that test's messages.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The service's own rules: the end of a track, a track that cannot be played, a newer copy of its list. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every data source reports this length in ms, so a wait that sums PREPARE_MS and TRACK_MS
	 * lands just past a track's end.
	 */
	private static final int TRACK_MS = 3000;
	/**
	 * Delay before each newly started track plays; every track change costs this much more
	 * waiting.
	 */
	private static final int PREPARE_MS = 100;

	private AudioService service;
	private Playlist list;
	/**
	 * Shadow of the player the service created most recently, set by the create listener; the
	 * error test injects its failure on this player.
	 */
	private ShadowMediaPlayer lastPlayer;
	private final List<String> errors = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps each ERROR broadcast's message in arrival order; the list is empty when no
			// error has been sent.
			errors.add(intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE"));
		}
	};

	@Before
	public void startService() {
		// The provider answers for any source, so a URL item also prepares in PREPARE_MS and lasts
		// TRACK_MS unless an error is injected.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.broadcast.ERROR");
		// An intent carrying a category matches only a filter that lists that category, and the
		// service's broadcasts carry DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service is created so that an error sent during creation is also
		// recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		list = shippedList();
		// The service holds this same object, so the tests' later changes to its items and repeat
		// mode act on the service.
		service.setPlaylist(list);
	}

	@After
	public void stopListening() {
		// Unregisters from the application's shared broadcast manager so this instance's list
		// stops receiving once the test ends.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(errorReceiver);
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		int last = list.size() - 1;

		// Worked timing: the track prepares for 100 ms and plays for 3000 ms, then repeats and
		// prepares again for 100 ms. The last 200 ms leaves the position near 200, under the 1000
		// checked.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		play(last);
		wait(PREPARE_MS + TRACK_MS + PREPARE_MS + 200);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() < 1000);
		assertEquals(last, list.getCurrentIndex());

		// With the second-to-last track started, the first wait ends inside the last track. One
		// more TRACK_MS plus PREPARE_MS ends that track and wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(last - 1);
		wait(PREPARE_MS + TRACK_MS + PREPARE_MS + 200);
		assertEquals(last, list.getCurrentIndex());
		wait(TRACK_MS + PREPARE_MS);
		assertTrue(service.isPlaying());
		assertEquals(0, list.getCurrentIndex());

		// With repeat off, the end of the last track stops the service, and a stopped service
		// reports position -1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(last);
		wait(PREPARE_MS + TRACK_MS + PREPARE_MS + 200);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
		// None of the three endings counts as a failure.
		assertTrue(errors.isEmpty());
	}

	@Test
	public void unreachableUrlEndsInError() {
		AudioItem item = list.getItem(0);
		// Points item 0 at a port on the loopback address where nothing answers, as a URL rather
		// than a file.
		item.type = AudioItem.Type.URL;
		item.path = "http://127.0.0.1:9/none.mp3";
		play(0);
		// Checked straight after the start command: the error is injected while preparation is
		// still pending.
		assertEquals(AudioService.State.Preparing, service.getState());
		// What the platform's player reports when the host cannot be reached.
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Gives the looper time to run the service's reaction to the error.
		wait(PREPARE_MS);
		assertTrue(service.isStopped());
		assertEquals(1, errors.size());
		// The single message is the formatted resource naming the failed item's title.
		assertEquals(service.getString(R.string.error_unable_to_play, item.title), errors.get(0));
	}

	@Test
	public void newerCopyOfItsListTakesOverFromAWorkerThread() throws InterruptedException {
		play(1);
		// Track 1 is 500 ms into playback when the newer lists arrive.
		wait(PREPARE_MS + 500);
		Playlist newer = shippedList();
		Playlist unrelated = shippedList();
		// Same content but a different id, so the service must not take this one over.
		unrelated.id = "another screen";
		// Both static callbacks run on a thread other than the main one; the takeover is expected
		// only after the main looper runs.
		Thread worker = new Thread(() -> {
			AudioService.onPlaylistLoaded(unrelated);
			AudioService.onPlaylistExpanded(newer);
		});
		worker.start();
		worker.join();
		// Runs whatever the callbacks posted to the main looper.
		wait(10);
		assertSame(newer, service.getPlaylist());
		// The newer list must carry over the current index and the playing state of the list it
		// replaces.
		assertEquals(1, newer.getCurrentIndex());
		assertEquals(AudioService.State.Playing, newer.playerState);
		assertTrue(service.isPlaying());
	}

	private void play(int index) {
		// A play command for a chosen track index, delivered straight to onStartCommand with start
		// id 1 instead of through the system.
		Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
		intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
	}

	private static void wait(int ms) {
		// Advances the main looper's clock by ms and runs every task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Audio569466's shipped tracks, as its screen builds them. */
	private static Playlist shippedList() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Each call builds a new Playlist from four parallel resource arrays. Two calls therefore
		// give distinct objects with equal content, which the takeover test needs.
		Playlist playlist = new Playlist.PlaylistExpander(Audio569466.class.getName(),
				"Audio569466/playlist_1009567_702704_569466").addTracks(
						res.getStringArray(R.array.Audio569466_track_files),
						res.getStringArray(R.array.Audio569466_track_titles),
						res.getStringArray(R.array.Audio569466_track_descriptions),
						res.getStringArray(R.array.Audio569466_track_types)).build();
		return playlist;
	}
}
