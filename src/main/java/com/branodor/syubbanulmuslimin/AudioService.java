/*
 * Keeps one MediaPlayer at a time and drives it from start commands, whose action picks play,
 * pause, stop, previous or next; bound screens read its state and set the list. Playing a track
 * releases the old player and prepares a new one asynchronously. onPrepared then starts it or
 * leaves it paused according to playWhenReady, and completion follows the list's repeat mode.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it and starts or stops the position tick. Worker threads reach the service through a static
 * field and post newer list copies to its handler.
 */
package com.branodor.syubbanulmuslimin;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with a MediaPlayer: an asset under the
 * playlist's folder, or a URL. The screens bind it (audio.action.START) to read its state and hand
 * it their list, and start it with the actions its get...Action() methods return. It reports
 * through local broadcasts (category DEFAULT): STATE_CHANGED, POSITION_CHANGED (every second while
 * playing), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The constant names travel as the STATE extra, and the screens parse them with valueOf. */
	public enum State {
		Preparing, Stopped, Playing, Paused
	}

	private static final String PREFIX = "com.branodor.syubbanulmuslimin.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX
			+ "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final int POSITION_INTERVAL_MS = 1000;

	/** The running service, for the hand-over from the playlist managers' worker threads. */
	private static volatile AudioService runningService;

	/** The track PLAY starts at when its TRACK_INDEX names no track of the list. */
	public int startIndex;

	/**
	 * Made together with the service on the main thread, so posted work runs on the same thread as
	 * the commands and the player callbacks.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	// What the player was given: folder/path for an asset, else the URL.
	private String currentLocation;
	/**
	 * Read by onPrepared; PAUSE clears it while a track is still preparing, so the track comes up
	 * paused.
	 */
	private boolean playWhenReady;
	private State state = State.Stopped;
	/**
	 * Echoed in every STATE_CHANGED broadcast; a PLAY without the extra keeps the last value.
	 */
	private int playerType;

	private final Runnable positionTick = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while playing; setState also removes it on every change.
			if (state == State.Playing) {
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				send(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** Called on a playlist manager's worker thread after it has read a playlist. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** Called on a playlist manager's worker thread after it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist newer) {
		// Read once into a local, so a concurrent onDestroy clearing the field cannot make it null
		// between the check and the post.
		final AudioService service = runningService;
		if (service != null && newer != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takeNewerCopy(newer);
				}
			});
		}
	}

	/**
	 * A newer copy of the list being played replaces it. The copy keeps the playing track as its
	 * current one (found by item, then by path) and takes over the modes and the player state.
	 */
	private void takeNewerCopy(Playlist newer) {
		// Ignored when no list is playing, when it is the same object, or when it is a copy of
		// another playlist.
		if (playlist == null || newer == playlist || !playlist.isSamePlaylist(newer)) {
			return;
		}
		if (currentItem != null) {
			int index = newer.indexOf(currentItem);
			if (index == -1) {
				// The path lookup still finds the track when the newer copy's item differs, for
				// example in its title.
				index = newer.indexOf(currentItem.path);
			}
			// When neither lookup finds the track, the copy keeps its own current track.
			if (newer.isValidIndex(index)) {
				newer.setCurrentIndex(index);
			}
		}
		newer.shuffleMode = playlist.shuffleMode;
		newer.repeatMode = playlist.repeatMode;
		newer.playerState = state;
		playlist = newer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The newest instance wins; onDestroy clears the field only if it still points to this
		// instance.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A PLAY without TRACK_INDEX starts at startIndex.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		}
		// The system does not restart the service after killing it; a new command is needed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (runningService == this) {
			runningService = null;
		}
		// A null token removes every pending callback, both the position tick and any posted
		// hand-over.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	// Commands

	/** Plays the track at index; the paused (or preparing) track itself is resumed instead. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// For example, index 7 of a five-track list plays startIndex instead.
		if (!playlist.isValidIndex(index)) {
			index = startIndex;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		playWhenReady = true;
		// The same location means the same track: a paused player resumes, while a playing or
		// preparing one is left alone, now with playWhenReady true so a preparing track starts
		// when it is ready.
		if (player != null && location(item).equals(currentLocation)) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		prepare(item);
	}

	private void pause() {
		playWhenReady = false;
		// While preparing, only playWhenReady is cleared, so onPrepared leaves the track paused.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		// The player is released first; setState then reports Stopped and ends the tick.
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	/** Plays the next track; after the last one, ALL_TRACKS wraps round and the other modes stop. */
	private void next() {
		if (playlist == null) {
			return;
		}
		// For example, at track 5 of 5 with repeat OFF or ONE_TRACK, the service stops instead of
		// playing on.
		if (playlist.isCurrentLast() && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
			stop();
			return;
		}
		playlist.next(Playlist.ChangeReason.MANUAL);
		playCurrent();
	}

	/**
	 * Plays the previous track; before the first one, ALL_TRACKS wraps round and the other modes
	 * play the first again.
	 */
	private void previous() {
		if (playlist == null) {
			return;
		}
		playlist.previous();
		playCurrent();
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		// A list with no current track stops the service.
		if (item == null) {
			stop();
			return;
		}
		playWhenReady = true;
		prepare(item);
	}

	private void prepare(AudioItem item) {
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		// Set before the data source, so fail() can name the track that could not be opened.
		currentItem = item;
		currentLocation = location(item);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// openFd reads the asset as a slice of the APK, so the asset must be stored
				// uncompressed; otherwise it throws and fail() runs.
				AssetFileDescriptor fd = getAssets().openFd(currentLocation);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(currentLocation);
			}
			// Asynchronous so a URL is not fetched on the main thread; onPrepared or onError
			// follows.
			player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		// Preparing is reported first, then the track change, then the new title.
		setState(State.Preparing);
		send(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		send(intent);
	}

	private String location(AudioItem item) {
		// For example, folder "list1" with path "a.mp3" gives "list1/a.mp3"; a URL is used as it
		// is.
		return item.isAsset() ? playlist.folder + "/" + item.path : item.path;
	}

	/** The track cannot be played: the service stops and says so in an ERROR broadcast. */
	private void fail() {
		// stop() leaves currentItem in place, so the message can still name the track.
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play,
				currentItem.title));
		send(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Null marks that no player is held; play and isStreaming check for it.
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the list, so takeNewerCopy and readers of the list see the player's
			// state.
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
		// The tick is removed on every change and reposted only for Playing, so at most one tick
		// chain runs, and posting at once sends a position right away.
		handler.removeCallbacks(positionTick);
		if (newState == State.Playing) {
			handler.post(positionTick);
		}
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Either way the track is now prepared, so its position and duration become known.
		if (playWhenReady) {
			mp.start();
			setState(State.Playing);
		} else {
			setState(State.Paused);
		}
	}

	/** At the end of a track, ONE_TRACK plays it again and the other modes go on as next() does. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK prepares the same track again through playCurrent rather than seeking back.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			playCurrent();
		} else {
			next();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// What the screens read and set

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only the reference changes: a track already playing goes on, and the list's playerState
		// is not updated until the next state change.
		this.playlist = playlist;
	}

	public State getState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPreparing() {
		return state == State.Preparing;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	/** True while the track is played from a URL rather than from a bundled asset. */
	public boolean isStreaming() {
		// A non-null player means prepare has set currentItem.
		return player != null && !currentItem.isAsset();
	}

	/** True when the player holds a prepared track, so position and duration are known. */
	public boolean isPrepared() {
		// Preparing is left out because MediaPlayer cannot report position or duration before it
		// is prepared.
		return state == State.Playing || state == State.Paused;
	}

	/** The current track's title, or "" without a track. */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in ms, or -1 when unknown. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// A seek requested before the track is prepared is dropped.
		if (isPrepared()) {
			player.seekTo(ms);
		}
	}

	/**
	 * Whether a track starts playing once it is ready. A track already being prepared keeps what
	 * PLAY or PAUSE asked for.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		if (state != State.Preparing) {
			this.playWhenReady = playWhenReady;
		}
	}

	/** The repeat mode lives in the list played; without one it is OFF. */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a list, the mode reads SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * onStartCommand compares the incoming action against these same strings.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
