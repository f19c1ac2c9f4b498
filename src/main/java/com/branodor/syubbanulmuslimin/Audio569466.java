/*
 * Shows one fixed audio playlist in a RecyclerView and drives a separately running AudioService
 * from it, mirroring the service's state in a control bar with play/pause, previous/next, shuffle,
 * repeat, a seek bar and two time labels. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by Audio569466_PlaylistManager, whose local
 * broadcasts arrive in PlaylistManagerReceiver and replace the playlist field. onStart binds the
 * audio service and registers the local receivers, and onStop unbinds and unregisters them, so UI
 * updates only arrive between those calls. Most playback UI changes are gated by isPlaylistActive,
 * which holds only while the service holds this activity's playlist. Context menu actions lead to
 * ringtone setting behind permission checks, sharing, a track info dialog and cache download
 * control.
 */
package com.branodor.syubbanulmuslimin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * callback that refreshTrackList passes, as this, to the TrackListAdapter constructor.
 */
public class Audio569466 extends AndromoActivity
		implements
			View.OnClickListener,
			TrackListAdapter.ItemClickListener,
			TrackListAdapter.ContextMenuCreator {

	private static boolean initialized = true;

	// Actionbar stuff
	int appNameRes = -1;

	// User interface elements
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar, so the next
	 * lookup fetches them again after the activity returns.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Contextual menu
	private static final int CTX_MENU_SET_AS_RINGTONE = 1;
	/**
	 * Each value is a context menu group id, with the track's playlist position stored as the item
	 * id. The ringtone, notification and alarm values also serve as runtime permission request
	 * codes, which onRequestPermissionsResult switches on.
	 */
	private static final int CTX_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CTX_MENU_SET_AS_ALARM = 3;
	private static final int CTX_MENU_SHARE = 4;

	private static final int CTX_MENU_TRACK_INFO = 6;
	/**
	 * These groups are handled in onContextItemSelected, which reads the playlist index back from
	 * the menu item id.
	 */
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_STREAM = 11;
	private static final int CTX_MENU_STOP_TRANSFER = 13;
	private static final int CTX_MENU_PLAY_FROM_BEGINNING = 14;
	private static final int CTX_MENU_PLAY_FROM_POSITION = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_MARK_AS_PLAYED = 18;
	private static final int CTX_MENU_DELETE_DOWNLOAD = 19;

	// Activity state
	private String statusText;
	/**
	 * -1 means no request is pending. Both fields are set before a permission flow starts, so the
	 * action and the track survive the trip through a dialog or the system settings screen, and
	 * they are reset once the flow ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A null receiver means it is not registered. onStart creates and registers it, and onStop
	 * unregisters it and sets it back to null, so each is registered at most once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Loading progress bar stuff
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;

	// Connections
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheController cacheBinder;
	private CacheSyncTask cacheTask;
	/**
	 * serviceStarted turns true as soon as bindService is called, before the connection exists,
	 * and onStop uses it to decide whether to unbind. serviceBound only turns true in
	 * onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;

	// Misc
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created on first use and reused by showToast, so repeated messages update and re-show the
	 * same toast.
	 */
	private Toast toast = null;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is kept in
	 * instance state under NeedRefreshAction.
	 */
	private boolean needRefresh;
	private boolean retained;
	/**
	 * Chooses between loading the playlist through the playlist manager and building it straight
	 * from resources. It is also saved in instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, with -1 meaning none.
	 * refreshTrackList or the service connection plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	// Data
	protected RecyclerView trackList;
	private Playlist playlist;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Turns the audio service's local broadcasts into control bar updates. The extras are read
	 * under the same keys the service uses for each action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped while the service holds some other playlist, so its state
			// never shows up against this list.
			if (!isPlaylistActive()) {
				return;
			}
			// The state extra must name an AudioService.State value, or valueOf throws inside
			// onReceive.
			if ("com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED".equals(action)) {
				String extraState = intent
						.getStringExtra("com.branodor.syubbanulmuslimin.extra.STATE");
				// Enum.valueOf throws if the extra is missing or not a State name.
				switch (AudioService.State.valueOf(extraState)) {
					// A track is loading, so the bar shows its title, switches to the pause button
					// and resets the position to 0:00.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// onStop may have set seekBar to null, so it is looked up again here before
					// being reset to zero.
					case Stopped : {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(
									R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// The title is only blanked when it is not already the no-track text, so
						// that text stays visible after a stop.
						if (statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// updatePlaybackUi reads the duration and position from the service and starts
					// the one-second seek updater.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// While paused, the blinker toggles the current time label's visibility until
					// resetBlink stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default :
						break;
				}
				// Rows are redrawn so each one can show the new play state of its track.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra feeds the seek bar directly, in the same units as the maximum
			// that updatePlaybackUi takes from getDuration.
			if ("com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.branodor.syubbanulmuslimin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			// An empty or missing text becomes the no-track string. A non-empty text is blanked
			// while the service is stopped and the bar already shows other text, which matches the
			// Stopped case above.
			if ("com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.branodor.syubbanulmuslimin.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText
									.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED passes through with nothing done. For ERROR, a non-null message
			// replaces the track title.
			if (!"com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED".equals(action)
					&& "com.branodor.syubbanulmuslimin.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message straight
	 * through.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is done here for either of the two possible actions
			String action = intent.getAction();
			if (!"com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's results: a loaded or expanded playlist replaces this.playlist,
	 * a failed load falls back to expanding, and an expanding error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the playlist is replaced. It is true when the service is
				// connected and either has no playlist or holds the same playlist as the one about
				// to be replaced. For example, service null gives false, and service playlist null
				// gives true.
				boolean needResume = !(audioService == null
						|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(Audio569466.this.playlist));
				// The stored user modes are read first and written onto the new playlist, so they
				// win over whatever modes the loaded file carried.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist playlist = Audio569466_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio569466.this.playlist = playlist;
					Audio569466.this.playlist.repeatMode = repeat;
					Audio569466.this.playlist.shuffleMode = order;
					// Must run after this.playlist is replaced, because syncServicePlaylist
					// compares the service playlist with that field.
					syncServicePlaylist(Audio569466.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager, which savePlaylist
					// first publishes with setCurrentPlaylist.
					savePlaylist();
					// needResume implies audioService was non-null when it was computed, so the
					// service is handed the new playlist and its start index is reset.
					if (needResume) {
						audioService.setPlaylist(Audio569466.this.playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// Restarts the time blinking when the service was already paused on this
					// playlist when the playlist arrived.
					if (audioService != null && isPlaylistActive()
							&& audioService
									.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			// No playlist could be loaded, so it is rebuilt from resources. expandPlaylist also
			// starts the refresh animation, which the EXPANDED branch stops.
			if ("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Follows the same steps as PLAYLIST_LOADED without the save, since expandPlaylist
			// already asks the manager to save after expanding.
			if ("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean needResume = !(audioService == null
						|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(Audio569466.this.playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist playlist = Audio569466_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio569466.this.playlist = playlist;
					Audio569466.this.playlist.repeatMode = repeat;
					Audio569466.this.playlist.shuffleMode = order;
					syncServicePlaylist(Audio569466.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needResume) {
						audioService.setPlaylist(Audio569466.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh spinner never
				// stays on after an expand.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action reaches this body. The status extra must be a
			// PlaylistManagerState name, and only ERROR_EXPANDING leads to an action.
			if (!"com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusCode = intent
						.getStringExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistManagerState status = PlaylistManagerState
							.valueOf(statusCode);
					switch (status) {
						case ERROR_SAVING :
							break;
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Makes the service's playlist follow the given one and hands it to the service
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens unless the service is connected and a playlist is given. If the service
		// has no playlist, this one is handed over unchanged.
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.ensureReady();
				// The index is only carried over when the track sets differ. When the tracks are
				// the same, the given playlist keeps its own index.
				if (!p.hasSameTracks(this.playlist)) {
					// A service playlist that is a different playlist altogether is left in place:
					// the method returns before setPlaylist.
					if (!p.isSamePlaylist(playlist)) {
						return;
					}
					// The service playlist's index is trusted only if the item at it is the one
					// the service is playing. Otherwise the playing item is searched for in the
					// new playlist, first as an item and then by path.
					int i = p.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(
							p.getItem(i), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = playlist.indexOf(item);
							if (i == -1) {
								i = playlist.indexOf(item.path);
							}
						} else {
							i = -1;
						}
					}
					// -1 fails the check, so a track that is not found leaves the new playlist's
					// index unchanged.
					if (playlist.isValidIndex(i)) {
						playlist.setCurrentIndex(i);
					}
				}
				// The new playlist takes the service's current player state, which
				// savePlaybackState later persists.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With the storage permission granted, the requested action runs at once. Otherwise a
	 * rationale dialog or the system request starts, with code as the request code, and
	 * onRequestPermissionsResult finishes the job using pendingTrackIndex.
	 */
	private void ensureStoragePermission(int code, int position) {
		pendingRequestCode = code;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog sends both buttons to this listener, so which tells OK
						// apart from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// Request the permission again
								ActivityCompat.requestPermissions(Audio569466.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default :
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing the dialog without a button clears the pending request the same way
				// Cancel does.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// Permission has not been granted yet, but not officially "denied"
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else {
			// The code selects the RingtoneManager type. Any other code does nothing but clear the
			// pending request.
			switch (code) {
				case CTX_MENU_SET_AS_RINGTONE :
					setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CTX_MENU_SET_AS_NOTIFICATION :
					setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CTX_MENU_SET_AS_ALARM :
					setMediaAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Work is posted to the handler so callers on any thread can report results. The runnable
	 * removes the progress dialog, fills the trackInfo fields and shows the info dialog, whose
	 * onPrepareDialog copies the fields into views.
	 */
	void showTrackInfo(final AudioItem t, final TrackInfo info) {
		// The task and item references are dropped first, so a later cancel of the progress dialog
		// or onDestroy does not act on a finished load.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio569466.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutCast;
					// TrackInfo.empty() is compared by reference as the no-metadata value. Either
					// that value or null leads to a plain title with no stream block.
					if (info != null && info != TrackInfo
							.empty()) {
						String delim = System
								.getProperty("line.separator");
						// With a stream title, the title becomes the track title, two line
						// separators and the stream title. For example "Talk" and "Live now" give
						// "Talk", a blank line, then "Live now".
						trackInfoTitle = info.getStreamTitle()
								.length() > 0 ? t.title
								+ delim + delim
								+ info.getStreamTitle()
								: t.title;
						// Builds the stream block with one item per line: online or offline from
						// status != 0, current and unique listeners, peak, maximum and bitrate.
						shoutCast = getString(
								info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ delim + getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ delim + getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ delim + getString(
										R.string.metadata_max_listeners,
										info.maxListeners) + delim
								+ getString(
										R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = t.title;
						shoutCast = "";
					}
					trackInfoShoutcast = shoutCast;
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// sections for this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = t.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * True for any non-null path other than lastBadHtml. When it is false, onPrepareDialog shows
	 * empty info instead of starting a stream loader.
	 */
	private boolean isTrackInfoChanged(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog lifecycle.
	 * DIALOG_GETTING_TRACK_INFO shows progress while a loader runs, then DIALOG_TRACK_INFO shows
	 * the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The track info state below is written in onSaveInstanceState and read in onCreate, so a
	 * loading or open info dialog survives recreation.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Building commands

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and valueOf throws on an unknown stored name.
		// The chain through the playlist and the service only applies when no preferences object
		// is returned.
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name());
			order = Playlist.ShuffleMode.valueOf(value);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's playlist, updates the
	 * shuffle indicator, stores the mode under PLAYLIST_MODE and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is only shuffled again when it does not share its tracks
				// with this playlist. After onServiceConnected adopts the service's playlist, both
				// references point to one object, which was shuffled just above.
				if (playlist == null || !p.hasSameTracks(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is set through its own setRepeatMode, the local playlist field is set directly,
	 * and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		// This file holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.branodor.syubbanulmuslimin.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Mirrors getShuffleMode: the stored name defaults to OFF, and the fallbacks only run when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
	 * icon and takes the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode order) {
		ImageButton indicator = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;
			switch (order) {
				case SEQUENTIAL :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					tint = inactiveColor;
					break;
				case SHUFFLE :
					tint = activeColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tint,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK switches to the repeat-one
	 * icon. ONE_TRACK and ALL_TRACKS both end with the active tint applied at the bottom.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (indicator != null) {
			int tint;
			switch (mode) {
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					tint = inactiveColor;
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					tint = activeColor;
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this,
							R.attr.colorPrimary);
					indicator.setColorFilter(color);
					tint = activeColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tint,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Uses the activity's own preferences, not the getPrefs file. It stores the scroll position
	 * that refreshTrackList restores, plus the player state and current track when a playlist
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, position 0 is stored, so the restored list starts at the
			// top.
			if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
				firstCompletelyVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisible);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The item is fetched through the adapter at the same index as the playlist, so it only acts
	 * when the adapter has a row there. The service gets the whole playlist and a play intent that
	 * carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(index)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// setPlayWhenReady(false) is set before the explicit play intent, which carries
				// the track index.
				audioService.setPlayWhenReady(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio569466.this, audioService.getClass());
				intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX",
						index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi write the new
				// track's title, because it updates the title whenever trackTitleView is null.
				trackTitleView = null;
				// If the service is not yet bound, the bind runs with the same intent and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The adapter is created once and later only gets the new playlist. The scroll position saved
	 * by savePlaybackState is then restored before any pending auto-play runs.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new TrackListAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio569466));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) trackList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// The requested track plays when the service is preparing, or when it is paused on a
			// different playlist. autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean same = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused()
						&& !same) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not the track played, so one starting intent triggers at most
				// one attempt here.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean same = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused()
						&& !same) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached after either auto-play branch. Without a pending request the method returned
			// early above and left both flags unchanged.
			autoPlayFirst = false;
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager service to build the playlist from the resource arrays named
		// in the extras. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio569466_PlaylistManager.class);
		// A skeleton playlist with the path, stored modes and this class name as id is published
		// through setCurrentPlaylist before the service starts.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio569466/playlist_1009567_702704_569466";
		pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		Audio569466_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio569466_track_files);
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio569466_track_titles);
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio569466_track_descriptions);
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio569466_track_types);
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME",
				"Audio569466_playlist.json");
		// Makes the manager save the result itself, so the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra(
				"com.branodor.syubbanulmuslimin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The connection gives the activity its AudioService reference, which most playback methods
	 * check for null before use.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The binder must be the ServiceBinder wrapper. The service comes from its serviceRef,
			// and a null result leaves most actions as no-ops.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive()
					&& audioService
							.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no tracks simply receives this playlist without starting
				// playback.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// When the service already holds this same playlist, the activity adopts the
					// service's object, so index, shuffle order and state are shared, and the
					// adapter is pointed at that object too.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						TrackListAdapter adapter = (TrackListAdapter) trackList
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// Pending auto-play requests from the starting intent are served here once the
				// connection exists, and then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are refreshed from the stored modes after connecting, because the service
			// may have changed the playlist object they describe.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays registered until onStop unbinds it.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, the activity keeps its reference and asks it to switch to
	 * the shared cache file, then calls mergeAndDelete with this activity's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheServiceBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio569466_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	/**
	 * If the menu item does not exist yet, startProgressWhenReady records the request, and
	 * onCreateOptionsMenu starts the animation once the item is created. The flag is also saved
	 * across recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clearing the flag also keeps a later onCreateOptionsMenu from starting the animation
		// again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Looked up again on every call, because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// With no service, or with the service on another playlist, the bar is reset to an idle
		// state: disabled seek bar, play button shown, 0:00 on both labels and the no-track title.
		if (audioService == null || !isPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			String timeZero = "0:00";
			setCurrentTimeText(timeZero);
			setTotalTimeText(timeZero);
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = trackList
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		// Before the service is prepared there is no duration, so only the progress is reset.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title only comes from the service when the view was dropped or the bar shows
			// nothing or the no-track text, so an error message set by a receiver stays visible.
			if (trackTitleView == null || statusText == null || statusText
					.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			String time = null;
			int position = audioService.getPosition();
			// -1 from getPosition or getDuration means unknown and is shown as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);
			String duration = null;
			int trackDuration = audioService.getDuration();
			if (trackDuration != -1) {
				duration = TimeFormatter.format(trackDuration);
			} else {
				duration = "0:00";
			}
			setTotalTimeText(duration);
			// The one-second seek updater is only started while audio is actually playing. It
			// reschedules itself until playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener replaces the old one on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are acted on, because the setProgress calls in this class also
				// trigger onProgressChanged with fromUser false. A drag seeks only when this
				// playlist is active, but the time label follows the thumb either way.
				if (fromUser && audioService != null) {
					if (isPlaylistActive()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Called last, so the buttons match the service's playing state after the seek bar setup.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * True only when the service is connected and holds the same playlist as this activity, by
	 * isSamePlaylist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only when playing and this playlist is
		// active, otherwise play.
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title even if the view is missing. It is saved in instance
		// state and compared with the no-track string in several places.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lazily looks up the view. resetBlink and the blinker act on this cached field only, so they
	 * do nothing until the view has been looked up here.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops the blinker and forces the time visible, so it is not left in the INVISIBLE phase
	 * of the toggle.
	 */
	private void resetBlink() {
		TextView time = currentTimeView;
		if (time != null && blinker != null) {
			blinker.stop();
			time.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * blinkVisible starts false, so the first run hides the time. Each run then flips the label
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is constructed, so posted runnables run on the thread that
	 * created the activity. showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once per second while playing and stops rescheduling when isPlaying turns
	 * false. It does nothing once the service reference or the seek bar is null.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Playlist manager

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in
		// milliseconds, so 86400000 allows a saved file up to one day old, and onCreate passes 0
		// when track info was showing.
		Intent intent = new Intent("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.action.LOAD",
				null, this, Audio569466_PlaylistManager.class);
		intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME",
				"Audio569466_playlist.json");
		intent.putExtra(
				"com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent i = new Intent("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.action.SAVE",
				null, this, Audio569466_PlaylistManager.class);
		i.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME",
				"Audio569466_playlist.json");
		// The intent carries only the file name, so the playlist to save is published through the
		// static setter before the service starts.
		Audio569466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private boolean canWriteSettings() {
		// From API 23 on, changing system sounds needs the write-settings grant. Below that, the
		// method always returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending action, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, and its result returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int code, int position) {
		pendingRequestCode = code;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
								Uri.parse("package:com.branodor.syubbanulmuslimin"));
						startActivityForResult(intent, 50);
						break;
					default :
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Both buttons share the same click listener, and a separate cancel listener handles
	 * dismissal.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in order: mounted external storage, an existing playlist, a valid index, not a
	 * live stream, and a phone for ringtones. Each failure shows a long toast and stops. Success
	 * hands the item, folder and type to SetRingtoneService.
	 */
	private void setMediaAs(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getMediaTypeLabel(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index)
					? playlist.getItem(index)
					: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeName = getMediaTypeLabel(type);
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									typeName), Toast.LENGTH_LONG).show();
					return;
				}
				// Ringtones are refused on devices without phone service. Notification and alarm
				// sounds are still allowed there.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_ITEM",
						item);
				intent.putExtra("com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra(
						"com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels used in error toasts. Any other type throws,
	 * and every caller in this class passes one of the three.
	 */
	private String getMediaTypeLabel(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				stringId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private boolean hasPhoneService() {
		// When no manager is available, the device is treated as having a phone.
		TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False while the cache service is not connected or the path is empty. Otherwise it checks the
	 * file at the path the cache service maps the name to.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles the cache service's entries with the current cache settings and playback state
	 * off the main thread. It returns whether anything changed, and only then onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio569466 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// Stays false when the playlist or cache service is missing, so onPostExecute then
			// does nothing.
			boolean changes = false;
			Playlist p = activity.playlist;
			if (p != null && activity.cacheService != null) {
				boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
				boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as
					// current, and sameList is false, so the status updates for the current track
					// below are skipped.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.path;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.hasEntry(path)) {
								CacheItem cached = activity.cacheService.getCacheItem(path);
								// A pinned entry stays pinned only under the cache-enabled setting
								// with its cached file present. Otherwise it is unpinned.
								if (cached.pinned) {
									if (!cacheEnabled || !(activity.isCachedFileAvailable(cached.fileName))) {
										activity.cacheService.setPinned(path, false);
										changes = true;
									}
								} else if (cached.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cached.fileName)) {
										activity.cacheService.setPinned(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
									}
									changes = true;
								}
								CacheItem.CacheItemStatus status = cached.status;
								// Queued entries start downloading only with auto-download on and
								// a downloadable, non-live item. They do not set changes.
								if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.path);
										}
									}
								} else {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is set to STOPPED.
									if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
											&& (!sameList || !(isCurrent))) {
										activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.STOPPED);
										changes = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING from the service while
							// it plays, or PAUSED while paused.
							if (sameList && (isCurrent)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.PLAYING);
									}
									changes = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service, only the pin and download rules run. The
					// continue statements skip marking a change for entries already in the right
					// state.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.path;
							if (activity.cacheService.hasEntry(path)) {
								CacheItem cached = activity.cacheService.getCacheItem(path);
								if (cached.pinned) {
									if (!cacheEnabled || !(activity.isCachedFileAvailable(cached.fileName))) {
										activity.cacheService.setPinned(path, false);
									} else {
										continue;
									}
								} else if (cached.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cached.fileName)) {
										activity.cacheService.setPinned(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
									}
								} else {
									continue;
								}
								changes = true;
							}
						}
					}
				}
			}
			return changes;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean changed = (Boolean) result;
			// A cancelled task leaves the list as it is.
			if (isCancelled()) {
				return;
			} else if (changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Context menus

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Items are only added for a valid position. The group id names the action and the item id
		// carries the position that onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CTX_MENU_TRACK_INFO,
						position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires phone service, matching the check in setMediaAs.
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(CTX_MENU_SET_AS_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CTX_MENU_SET_AS_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CTX_MENU_SET_AS_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CTX_MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds share text from title, artist, album and year. For example title "Talk", artist
	 * "Ali", year "2019" gives "Talk (Ali, 2019)". A linked item appends its path after a space,
	 * and a missing title falls back to the path. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist, hasAlbum, hasYear;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasLink()) {
					text = (title.length() > 0 ? title + " " : title) + item.path;
				} else {
					text = title;
				}
			} else if (item.path != null && item.path.length() > 0) {
				text = item.path;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If the grant is now in place, the
	 * pending action moves on to the storage permission step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the context menu action that needed storage access, so a grant for it
	 * applies that sound type to pendingTrackIndex. Pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case CTX_MENU_SET_AS_RINGTONE :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CTX_MENU_SET_AS_NOTIFICATION :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CTX_MENU_SET_AS_ALARM :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// UI setup

	@Override
	public void onCreate(Bundle savedState) {
		// Runs setup in order: views and listeners, saved state, the auto-play request, then the
		// choice of how to get the playlist, then volume, ad and theme setup.
		super.onCreate(savedState);
		// Must be set before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio569466_activity_title);
		// With View.NO_ID the inflated controls keep the id from their own layout.
		// onToolbarSwatchReady finds them by that id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View nested = stub.inflate();
			if (nested == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler is looked up without a null check, and later code calls
		// trackList.getAdapter() unguarded, so the layout must provide it.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		// Also true when a track info fetch was in progress, so that maxAge of 0 is used after
		// recreation.
		boolean showingTrackInfo = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			gettingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean(
					"StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
		// If the manager is not already loading, an expandable playlist is loaded through the
		// manager, and any other playlist is built from the resource arrays and shown at once.
		if (!Audio569466_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio569466_track_types,
					R.array.Audio569466_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A showing or pending info dialog forces maxAge 0. Otherwise a saved playlist up
				// to one day old is accepted.
				long maxAge = this.showingTrackInfo || showingTrackInfo
						? 0L
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio569466/playlist_1009567_702704_569466";
				pe = pe.fromResources(this, R.array.Audio569466_track_files,
						R.array.Audio569466_track_titles,
						R.array.Audio569466_track_descriptions,
						R.array.Audio569466_track_types);
				pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.id = getClass().getName();
				playlist = pe.build();
				refreshTrackList();
			}
		} else {
			// While a load is already running, a fresh start recomputes the expandable flags.
			// After recreation the restored values stay, and the running manager's broadcast will
			// deliver the playlist.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio569466_track_types,
						R.array.Audio569466_track_files);
				needRefresh = playlistExpandable;
			}
			// Restores the refresh spinner for an expand that was started before recreation.
			if (Audio569466_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ad);

		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyToolbarTheme(-1);
	}

	private int displayRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * An rgb of -1 leaves the control bar background unchanged, but the text color is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	/**
	 * applyToolbarTheme always overwrites inactiveColor and usually activeColor. The indicator
	 * update methods read both for tinting.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * A textColor of -1 means deriving the active color from the toolbar_theme attribute, and a
	 * zero theme id leaves activeColor as it was. The inactive color is the theme's secondary text
	 * color relative to the active one. Controls and labels take the active color, and both
	 * indicators start with the inactive one.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, theme));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, theme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		ImageView button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio569466_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Checked through serviceStarted rather than serviceBound, so a bind still waiting for its
		// callback is released too.
		if (serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again after restart, since the receivers and updatePlaybackUi
		// treat a null field as not yet found.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences
				.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.branodor.syubbanulmuslimin.audio.action.START", null, this,
						AudioService.class);
			intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);
			// Binding with BIND_AUTO_CREATE creates the service if needed. audioService stays null
			// until onServiceConnected runs.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED");
			filter.addAction("com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED");
			filter.addAction("com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED");
			filter.addAction("com.branodor.syubbanulmuslimin.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver,
					filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
		}
		// Until the connection arrives, audioService may still be null, so this usually shows the
		// idle state first.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and current track for the next
		// refreshTrackList.
		savePlaybackState();
		retained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistManagerState status = Audio569466_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerState.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerState.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO :
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(
						getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progress.setOnCancelListener(listener);
				return progress;
			case DIALOG_TRACK_INFO :
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag keeps a later recreation from reopening the dialog.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setOnCancelListener(cancelListener)
						.create();
			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// The stream loader only runs when the path differs from lastBadHtml.
					// Otherwise the dialog moves straight to an empty result.
					if (isTrackInfoChanged(item.path)) {
						AudioLoadCallback callback = new AudioLoadCallback(this,
									item);
						TrackInfoLoader loader = new TrackInfoLoader(callback);
						trackInfoTask = loader;
						loader.execute(item.path);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					TrackInfoCallback callback = new TrackInfoCallback(this,
								item);
					if (item.isAsset()) {
						TrackInfoFileLoader loader = new TrackInfoFileLoader(callback);
						trackInfoTask = loader;
						try {
							String filePath = item.path;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. For example
							// folder "f" and path "t.mp3" open "f/t.mp3".
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filePath = playlistFolder + "/" + filePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									filePath);
							loader.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this,
											item));
							}
						}
					} else {
						TrackInfoUrlLoader loader = new TrackInfoUrlLoader(callback);
						trackInfoTask = loader;
						loader.execute(item.path);
					}
				}
			} else {
				// With no item to look up, an error notifier is posted to the handler.
				if (handler != null) {
					handler.post(new TrackInfoErrorNotifier(this));
				}
			}
		} else if (id == DIALOG_TRACK_INFO) {
			// Each optional section below shows its heading, divider and text only when its value
			// is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle
								.length() > 0
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription
							.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after the dialog has laid out its
							// content, restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio569466_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (gettingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll offset is only captured while the info dialog is showing. Otherwise
				// the last stored value is saved.
				trackInfoScrollY = view.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onClick(View v) {
		// Play hands the service this playlist and starts the current index. Previous and next go
		// through the service while this playlist is active, and otherwise only move the local
		// cursor and redraw the list.
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play :
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio569466.this, audioService.getClass());
					intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause :
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
				}
				break;
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
				}
				break;
			case R.id.prev :
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null,
										this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.next :
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null,
										this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.indicator_shuffle : {
				// Toggles between the two shuffle modes, with a toast naming the new state.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat : {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh : {
				// Saves the scroll position first, so the rebuilt list reopens where the user was.
				savePlaybackState();
				expandPlaylist();
				break;
			}
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;
			}
			// Share text comes from the service when it is prepared: the now playing text plus the
			// link path if the item has one. Otherwise it comes from the playlist's current item.
			// An empty result falls back to the app name.
			case R.id.share : {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.path;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this,
							appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off : {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				// The shuffle menu items apply the mode and still pass the item on to super.
				setShuffleMode(order, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on : {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(order, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
				}
				break;
			}
			default :
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(
					R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(
					R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK :
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						itemId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateContextMenu, and -1 goes to super. The
		// group id picks the action.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			case CTX_MENU_TRACK_INFO : {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						gettingTrackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CTX_MENU_SET_AS_RINGTONE :
				if (ringtoneMenuEnabled) {
					// The write-settings grant is checked first. The storage step then runs at
					// once or after the settings screen returns.
					if (canWriteSettings()) {
						ensureStoragePermission(CTX_MENU_SET_AS_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CTX_MENU_SET_AS_RINGTONE, index);
					}
				}
				break;
			case CTX_MENU_SET_AS_NOTIFICATION :
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CTX_MENU_SET_AS_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(CTX_MENU_SET_AS_NOTIFICATION, index);
					}
				}
				break;
			case CTX_MENU_SET_AS_ALARM :
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CTX_MENU_SET_AS_ALARM, index);
					} else {
						requestWriteSettingsPermission(CTX_MENU_SET_AS_ALARM, index);
					}
				}
				break;
			case CTX_MENU_SHARE : {
				if (shareMenuEnabled) {
					Intent intent = null;
					String error = null;
					if (playlist != null) {
						AudioItem i = playlist.getItem(index);
						if (i != null) {
							String text = buildNowPlayingText(i);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils
										.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							error = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						error = getString(R.string.error_no_playlist);
					}
					if (intent != null) {
						startActivity(intent);
					} else {
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case CTX_MENU_STREAM : {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type
								.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise match each
						// other.
						int requestCode = IdGenerator.next();
						String title = track.title;
						Intent intent = new Intent("com.branodor.syubbanulmuslimin.audio.action.PLAY", null,
									Audio569466.this, AudioService.class);
						intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", index);
						intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_MANAGER_PREFIX",
								Audio569466_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.branodor.syubbanulmuslimin.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio569466_PlaylistManager.createLoadIntent(this,
								"Audio569466_playlist.json");
						intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));
						final PendingIntent playIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						// Without a PendingIntent the stream cannot auto-play, so the action stops
						// with a toast.
						if (playIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// When the cache service is connected it is called directly. Otherwise the
						// same download request is sent to it as an intent with auto-play on.
						if (cacheService != null) {
							cacheService.startDownload(track.path, false, true, playIntent);
						} else {
							Intent dintent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							dintent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI",
									track.path);
							dintent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", true);
							dintent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(dintent);
						}
					}
				}
				break;
			}
			case CTX_MENU_DOWNLOAD : {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.path);
						} else {
							Intent intent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI",
									track.path);
							intent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CTX_MENU_STOP_TRANSFER : {
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						cacheService.cancelDownload(track.path);
					}
				}
				break;
			}
			case CTX_MENU_PLAY_FROM_BEGINNING :
			// Both entries play the chosen track through playTrack.
			case CTX_MENU_PLAY_FROM_POSITION : {
				playTrack(index);
				break;
			}
			case CTX_MENU_PAUSE : {
				// Pause and stop act only on the current track of the playlist the service is
				// playing. Any other row is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio569466.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CTX_MENU_STOP : {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio569466.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CTX_MENU_MARK_AS_PLAYED : {
				// The current track of the active playlist is also seeked back to 0. In both
				// branches the cached progress is reset to 0 and the list is redrawn.
				if (audioService != null && playlist != null) {
					boolean ok = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getPath(index), 0);
						}
						ok = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getPath(index), 0);
						ok = true;
					}
					if (ok) {
						RecyclerView.Adapter adapter = trackList
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CTX_MENU_DELETE_DOWNLOAD : {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCached(track.path);
						} else {
							Intent intent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI",
									track.path);
							startService(intent);
						}
					}
				}
				break;
			}
			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}
}
