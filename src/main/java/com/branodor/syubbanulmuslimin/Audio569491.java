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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

public class Audio569491 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator {

	/**
	 * Background pass that reconciles each cached entry of the playlist with the cache settings
	 * and the bound service's playback state. It reads activity fields off the main thread, so
	 * activity must be set before execute. The Boolean it returns says whether any entry was
	 * touched, and the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Read on the background thread in doInBackground and on the main thread in onPostExecute,
		 * both without a null check.
		 */
		Audio569491 activity;

		@Override
		protected final Object doInBackground( Object[] params ) {
			boolean changed = false;

			// With no playlist or no bound cache service the pass changes nothing and returns
			// false, so onPostExecute skips the redraw.
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				// Both settings are read once per pass; a change made while the loop runs takes
				// effect on the next pass.
				boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
				boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();

				// With the playback service bound, entries are also checked against what it is
				// playing; the else branch below applies only the pin rule.
				if ( activity.audioService != null ) {
					boolean inSame = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

					AudioItem currentItem;

					// isCurrentTrack is only ever used together with inSame below, so when the
					// service holds another playlist no entry is treated as current, whatever
					// isSameAs returns for the empty item.
					if ( inSame ) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					// isCancelled is checked before each entry, so a cancel from onStop stops the
					// loop at the next item.
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							// The item's path is the cache key for every service call here, while
							// isCachedFileAvailable is given cacheItem.fileName instead.
							String fileName = item.path;

							boolean isCurrentTrack = item.isSameAs( currentItem );

							if ( activity.audioCacheService.hasEntry( fileName ) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( fileName );

								// Pin rule: a pinned entry stays pinned only while caching is enabled
								// with its file present on disk. An unpinned DOWNLOADED entry is pinned
								// under the same condition, otherwise dropped back to NONE.
								// Example: with caching off every pinned entry is unpinned and every
								// DOWNLOADED one becomes NONE.
								if ( cacheItem.pinned ) {
									if ( !(cacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName )) ) {
										activity.audioCacheService.setPinned( fileName, false );
										changed = true;
									}
								} else if ( cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED ) {
									if ( cacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
										activity.audioCacheService.setPinned( fileName, true );
									} else {
										activity.audioCacheService.setStatus( fileName, CacheItem.CacheItemStatus.NONE );
									}

									changed = true;
								}

								CacheItem.CacheItemStatus status = cacheItem.status;

								// Queued entries start downloading only while auto-download is on;
								// live streams and items that are not cacheable stay
								// queued.
								if ( autoDownload && status == CacheItem.CacheItemStatus.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										activity.audioCacheService.download( item.path );
									}
								} else if ( (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && !(inSame && isCurrentTrack) ) {
									activity.audioCacheService.setStatus( fileName, CacheItem.CacheItemStatus.STOPPED );
									changed = true;
								}
							}

							// Runs whether or not the item had a cache entry above, so the current
							// track's status is written from the service's live state in every
							// case except the one that continues below.
							if ( inSame && isCurrentTrack ) {
								CacheItem.CacheItemStatus status;

								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										status = CacheItem.CacheItemStatus.STREAMING;
									} else {
										status = CacheItem.CacheItemStatus.PLAYING;
									}
								} else if ( activity.audioService.isPaused() ) {
									status = CacheItem.CacheItemStatus.PAUSED;
								} else {
									// In any other service state the entry keeps its status and
									// the loop goes on to the next item without marking a change.
									continue;
								}

								activity.audioCacheService.setStatus( fileName, status );

								changed = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the pin rule runs; queued entries are
					// not started and play statuses are not touched.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String fileName = item.path;

							if ( activity.audioCacheService.hasEntry( fileName ) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( fileName );

								if ( cacheItem.pinned ) {
									if ( !(cacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName )) ) {
										activity.audioCacheService.setPinned( fileName, false );
										changed = true;
									}
								} else if ( cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED ) {
									if ( cacheEnabled && activity.isCachedFileAvailable( cacheItem.fileName ) ) {
										activity.audioCacheService.setPinned( fileName, true );
									} else {
										activity.audioCacheService.setStatus( fileName, CacheItem.CacheItemStatus.NONE );
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			Boolean changed = (Boolean) result;

			// The isCancelled test also covers a cancel that arrives after doInBackground has
			// returned. Any change leads to one notifyDataSetChanged on the whole list.
			if ( !isCancelled() && changed ) {
				if ( activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * -1 until onCreate fills it from AppUtils; share text falls back to the app name looked up
	 * with it.
	 */
	int appNameRes = -1;
	/**
	 * A pending sound request kept across the permission dialog and the write-settings screen: the
	 * menu command and the row position. -1 in either means nothing is pending, and the completion
	 * and refusal paths reset both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Command ids for the row context menu. onCreateContextMenu puts the command in a menu item's
	 * group id and the row position in its item id, and onContextItemSelected and
	 * onRequestPermissionsResult switch on these values.
	 */
	private static final int MENU_CONTEXT_RINGTONE = 1;
	private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int MENU_CONTEXT_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_PLAY = 15;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_RESTART = 18;
	private static final int MENU_CONTEXT_DOWNLOAD = 12;
	private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_DELETE_FROM_CACHE = 19;
	private static final int MENU_CONTEXT_PLAY_FROM_CACHE = 11;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	/**
	 * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Replaced by applyThemeColors. defaultColor tints the active controls and the indicators for
	 * an active mode; tintColor tints the indicators for shuffle off and repeat off.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a new title may replace
	 * it.
	 */
	private String statusText;
	/**
	 * serviceBound follows the connection callbacks; serviceBindRequested is set as soon as
	 * bindService is called so onStart and playTrack do not bind twice, and onStop unbinds only
	 * when it is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by the blink runnable on each tick; it picks the time label's next visibility.
	 */
	private boolean textBlinkState = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Builds the share text for one item: the title, then whichever of album, artist and year are
	 * non-empty in brackets, then the path when the item has a link, all wrapped in the
	 * listening_to string. Example: title T, album empty, artist A, year Y gives T (A, Y). An item
	 * without a title uses its path alone, and a null item gives listening_to with an empty
	 * argument.
	 */
	private String buildNowPlayingText( AudioItem audioItem ) {
		String audioItemTitle = "";
		if ( audioItem != null ) {
			String title = audioItem.title;
			if ( title != null && title.length() > 0 ) {
				audioItemTitle = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear ) {
					audioItemTitle += " (";

					if ( hasAlbum ) {
						audioItemTitle += album;

						if ( hasArtist ) {
							audioItemTitle += ", " + artist;
						}

						if ( hasYear ) {
							audioItemTitle += ", " + year;
						}
					} else if ( hasArtist ) {
						audioItemTitle += artist;

						if ( hasYear ) {
							audioItemTitle += ", " + year;
						}
					} else if ( hasYear ) {
						audioItemTitle += year;
					}

					audioItemTitle += ")";
				}

				// The link check only runs for titled items; an untitled item already shows its
				// path.
				if ( audioItem.hasLink() ) {
					if ( audioItemTitle.length() > 0 ) {
						audioItemTitle += " ";
					}
					audioItemTitle += audioItem.path;
				}
			} else {
				String fileName = audioItem.path;
				if ( fileName != null && fileName.length() > 0 ) {
					audioItemTitle = audioItem.path;
				}
			}
		}

		return getString( R.string.listening_to, audioItemTitle );
	}

	/**
	 * Records the request so the asynchronous permission callbacks can finish it. Without
	 * WRITE_EXTERNAL_STORAGE it asks for it, through a rationale dialog when the platform says one
	 * should be shown, and the answer arrives in onRequestPermissionsResult under requestCode, so
	 * command ids double as request codes. With the permission already held it sets the sound at
	 * once.
	 */
	private void saveTrackWithPermission( int requestCode, int trackIndex ) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Audio569491.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode );
									break;

								// The Cancel button also lands here through showConfirmDialog, so
								// the pending request is dropped.
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		} else {
			// Only the three sound commands do anything here; any other code just clears the
			// pending request below.
			switch ( requestCode ) {
			case MENU_CONTEXT_RINGTONE:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case MENU_CONTEXT_ALARM_SOUND:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			case MENU_CONTEXT_NOTIFICATION_SOUND:
				setTrackAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist. maxAge is in
	 * milliseconds, per the extra's name: 86400000 is one day, and onCreate passes 0 while track
	 * info is showing or pending. PlaylistManagerReceiver reacts to PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile( long maxAge ) {
		Intent intent = new Intent( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.action.LOAD",
				null, this, Audio569491_PlaylistManager.class );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", "Audio569491_playlist.json" );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Contents and scroll position of the track info dialog, held in fields so onPrepareDialog can
	 * fill the view and onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched: set before the progress dialog is shown, read in
	 * onPrepareDialog and cleared when the result is shown or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * The running info loader, cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream's path in hasNewTrackInfo; volatile, so a write from another
	 * thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the lookup state at once, then on the main thread replaces the progress dialog with
	 * the info dialog. With stream metadata the title gains the stream title after a blank line,
	 * and a second block lists status, current and unique listeners, peak, maximum and bitrate;
	 * otherwise only the item's title and description are shown.
	 */
	void showTrackInfo( final AudioItem item, final TrackInfo trackInfo ) {
		currentTask = null;
		pendingItem = null;

		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GETTING_TRACK_INFO );

					String shoutcastInfo;
					// The comparison with TrackInfo.empty() is by reference.
					if ( trackInfo != null && trackInfo != TrackInfo.empty() ) {
						String sep = System.getProperty( "line.separator" );
						// Example: item title News and stream title Live give News, a blank line,
						// then Live; an empty stream title leaves just News.
						trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + sep + sep + trackInfo.getStreamTitle() : item.title;

						shoutcastInfo =
								getString( (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + sep
										+ getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + sep
										+ getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + sep
										+ getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + sep
										+ getString( R.string.metadata_bitrate, trackInfo.bitrate );
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// This path always sets artist, album and year to empty, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top; onSaveInstanceState updates this while the
					// dialog is showing.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog( DIALOG_TRACK_INFO );
				}
			} );
		}
	}

	/**
	 * statusText is updated even when the view is not found, so the text still survives
	 * recreation. The view lookup is cached; onStop and playTrack null the cache to force a fresh
	 * lookup.
	 */
	private void setTrackTitle( String text ) {
		statusText = text;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( text );
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in tintColor and SHUFFLE recolours the current icon in
	 * defaultColor; any other value gets the icon in tintColor and returns early.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
		ImageButton imageView = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			int color;
			switch ( mode ) {
			case SEQUENTIAL:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				color = tintColor;
				break;
			case SHUFFLE:
				color = defaultColor;
				break;
			default:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				return;
			}
			imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's copy, shuffling each when
	 * the mode is SHUFFLE. The service's list is shuffled only when there is no activity playlist
	 * or hasSameTracks says it differs. The mode is then shown, stored under PLAYLIST_MODE where
	 * getShuffleMode reads it, and announced when a message is given.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String resultMessage ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist serviceList;
		if ( audioService != null ) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if ( serviceList != null ) {
			serviceList.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks( playlist )) ) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator( mode );

		android.content.SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes before returning, so the next getShuffleMode call sees the new
				// mode.
				editor.commit();
			}
		}

		if ( resultMessage != null && resultMessage.length() > 0 ) {
			showToast( resultMessage );
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. After
	 * the switch OFF is tinted with tintColor and the other two with defaultColor, which replaces
	 * the primary-colour filter set for ALL_TRACKS.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			int color;
			switch ( repeatMode ) {
			case ALL_TRACKS:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				color = defaultColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				color = defaultColor;
				break;
			case OFF:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				color = tintColor;
				break;
			default:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				return;
			}

			imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Sets the mode on the service first, then on the activity's playlist, updates the indicator
	 * and stores it under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String resultMessage ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator( mode );

		android.content.SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( resultMessage != null && resultMessage.length() > 0 ) {
			showToast( resultMessage );
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the which argument,
	 * BUTTON_POSITIVE for OK; cancelling the dialog goes to onCancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( onCancelListener ).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when checkServicePlaying is true and
	 * the service holds this playlist, play in every other case, so passing false always shows
	 * play. isPlayingCurrentPlaylist does not look at the playing state, which is why callers pass
	 * it in.
	 */
	private void updatePlayPauseButtons( boolean checkServicePlaying ) {
		boolean playing = checkServicePlaying && isPlayingCurrentPlaylist();

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service maps it to. It touches the disk and is called from CacheSyncTask's background
	 * thread.
	 */
	private boolean isCachedFileAvailable( String path ) {
		return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getFilePath( path ) ).exists();
	}

	/**
	 * Any non-null value different from lastBadHtml counts as new; while lastBadHtml is null every
	 * non-null value does. onPrepareDialog passes a live stream's path.
	 */
	private boolean hasNewTrackInfo( String html ) {
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Records the pending request and asks the user to allow system settings writes. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes the
	 * request if the permission is then held; Cancel or dismissal clears it.
	 */
	private void requestWriteSettings( int requestCode, int trackIndex ) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							settingsIntent.setData( Uri.parse( "package:com.branodor.syubbanulmuslimin" ) );
							startActivityForResult( settingsIntent, 50 );
							break;

						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Keeps the service's playlist in step with a newly loaded one, moving the
	 * current track index to the item the service is playing.
	 */
	private void syncServicePlaylist( Playlist loadedPlaylist ) {
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.ensureReady();
				// playlist may already be loadedPlaylist here, as in PlaylistManagerReceiver. When
				// the service's list has the same tracks as the activity's playlist, the index
				// search is skipped and only the player state is copied.
				if ( !serviceList.hasSameTracks( playlist ) ) {
					// A service on a different playlist is left untouched: the method returns
					// before setPlaylist.
					if ( !serviceList.isSamePlaylist( loadedPlaylist ) ) {
						return;
					}

					// The service list's index is trusted only when it points at the item the
					// service reports as current; otherwise loadedPlaylist is searched for that
					// item, then for its path. Example: the service list says -1 while the service
					// plays item X, which sits at row 4 of the loaded list; indexOf gives 4.
					int currentTrackIndex = serviceList.getCurrentIndex();
					if ( currentTrackIndex == -1 ||
							!AudioItem.areSame( serviceList.getItem( currentTrackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if ( currentAudioItem != null ) {
							currentTrackIndex = loadedPlaylist.indexOf( currentAudioItem );
							if ( currentTrackIndex == -1 ) {
								currentTrackIndex = loadedPlaylist.indexOf( currentAudioItem.path );
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves loadedPlaylist's own current index.
					if ( loadedPlaylist.isValidIndex( currentTrackIndex ) ) {
						loadedPlaylist.setCurrentIndex( currentTrackIndex );
					}
				}
				// Copies the service's state onto the new object, whose playerState
				// savePlaybackState later stores.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			// Each setPlaylist call in this activity is followed by resetting startIndex to 0.
			audioService.startIndex = 0;
		}
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast, replacing its text on each call, so quick repeated toggles update a single
	 * message.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Views looked up lazily on first use; onStop and playTrack clear trackTitleView so the next
	 * call looks it up again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	private void setTotalTime( String text ) {
		if ( timeTotalView == null ) {
			timeTotalView = (TextView) findViewById( R.id.time_total );
		}
		if ( timeTotalView != null ) {
			timeTotalView.setText( text );
		}
	}

	/**
	 * With color -1 the default colour is the toolbar theme's primary text colour, or stays
	 * unchanged when the theme attribute is missing; any other value is used as is. tintColor is
	 * the theme's secondary text colour derived from the default, or equals the default without
	 * that theme. The main controls and labels get defaultColor and both mode indicators
	 * tintColor, until the indicator methods recolour them by mode.
	 */
	private void applyThemeColors( int color ) {
		if ( color == -1 ) {
			int materialTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( materialTheme != 0 ) {
				color = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, materialTheme ) );
				defaultColor = color;
			}
		} else {
			defaultColor = color;
		}

		tintColor = defaultColor;

		int materialTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( materialTheme != 0 ) {
			tintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, materialTheme ), defaultColor );
		}

		// Update play/pause buttons
		ImageView imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor( defaultColor );
		}

		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor( defaultColor );
		}

		imageView = (ImageView) findViewById( R.id.prev );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.next );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null ) {
			textView.setTextColor( defaultColor );
		}
	}

	/**
	 * Shared by all instances; isParentReachable passes it this activity and the string material.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that the device has telephony; each
	 * failure shows its own toast. When all pass, the item, the playlist folder and the sound type
	 * go to SetRingtoneService.
	 */
	private void setTrackAsSound( int trackIndex, int trackType ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item;

				if ( playlist.isValidIndex( trackIndex ) ) {
					item = playlist.getItem( trackIndex );
				} else {
					item = null;
				}

				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( trackType ) ), Toast.LENGTH_LONG ).show();
					} else if ( !hasTelephony() && trackType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					} else {
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_TYPE", trackType );
						startService( intent );
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( trackType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Makes index current, then hands the whole playlist to the service and starts its play action
	 * with that index. Nothing is sent unless the adapter has an item at index and audioService is
	 * set. If the connection is not up, a bind is requested and onServiceConnected refreshes the
	 * controls; otherwise they are refreshed now.
	 */
	private void playTrack( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem currentTrack = adapter != null ? adapter.getItem( index ) : null;
		if ( currentTrack != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setPlayWhenReady( false );

			Intent svc = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			svc.putExtra( "com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", index );
			startService( svc );

			trackTitleView = null;

			if ( !serviceBound ) {
				serviceBindRequested = true;
				bindService( svc, serviceConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime( String text ) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText( text );
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getSoundTypeName( int trackType ) {
		String soundTypeName;

		switch ( trackType ) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString( R.string.alarm_sound );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString( R.string.notification_sound );
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + trackType );
		}
		return soundTypeName;
	}

	/**
	 * Every broadcast, errors included, is ignored unless the service holds this activity's
	 * playlist, so playback of another playlist never changes these controls. STATE_CHANGED
	 * updates buttons, seek bar, title and blink, then redraws the list; POSITION_CHANGED moves
	 * the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ( !isPlayingCurrentPlaylist() ) {
				return;
			} else if ( "com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.branodor.syubbanulmuslimin.extra.STATE" );

				// The STATE extra must name an AudioService.State constant; valueOf throws for
				// anything else, null included.
				switch ( AudioService.State.valueOf( state ) ) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons( true );
					resetBlink();
					break;
				// Paused starts the blinking time label; Playing, Stopped and Preparing stop it
				// through resetBlink.
				case Paused:
					updatePlayPauseButtons( false );
					if ( blinkTimer != null ) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if ( seekBar == null ) {
						seekBar = (SeekBar) findViewById( R.id.seekbar );
					}
					if ( seekBar != null ) {
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					updatePlayPauseButtons( false );
					resetBlink();
					// On stop the title is cleared unless it already shows the no_track text.
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( "" );
					}
					break;
				case Preparing:
					if ( audioService != null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayPauseButtons( true );
					resetBlink();
					// Uses the seekBar field as found; it is null until refreshPlaybackUi or the
					// Stopped case has looked it up, and then the reset is skipped.
					if ( seekBar != null ) {
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Dropped while seekBar has not been looked up. The position uses the same units
				// as the bar's maximum, which refreshPlaybackUi sets from getDuration.
				if ( seekBar != null ) {
					int progress = intent.getIntExtra( "com.branodor.syubbanulmuslimin.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( progress );
					setCurrentTime( TimeFormatter.format( progress ) );
				}
			} else if ( "com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String displayText = intent.getStringExtra( "com.branodor.syubbanulmuslimin.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. While the service is stopped, new text replaces the
				// title only when the title shows no_track; otherwise the title is blanked.
				// Example: stopped with title X, incoming text Y gives an empty title.
				if ( displayText == null || displayText.length() == 0 ) {
					displayText = getString( R.string.no_track );
				} else if ( audioService != null && audioService.getState() == AudioService.State.Stopped ) {
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						displayText = "";
					}
				}
				setTrackTitle( displayText );
			} else if ( "com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.branodor.syubbanulmuslimin.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist, reapply
	 * the preference modes over whatever the loaded list carried, sync it with the service and
	 * rebuild the list. LOADED also saves it back and refreshes the controls; EXPANDED stops the
	 * refresh animation. PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			boolean wasPlaying;
			String action = intent.getAction();

			if ( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old playlist; a service without any list counts as playing it.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio569491_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// playlist already refers to loadedPlaylist here, so syncServicePlaylist
					// compares the service list with the new list in both of its tests.
					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the list back with the preference modes applied.
					savePlaylist();

					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A service paused on this playlist restarts the blinking time label, which
					// refreshPlaybackUi leaves alone in that case.
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused ) {
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
					}
				}
			} else if ( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No saved list: the manager expands one from the resource arrays, and the refresh
				// animation starts.
				expandPlaylist();
			} else if ( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio569491_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( wasPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusName = intent.getStringExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS" );
				if ( statusName != null ) {
					// valueOf throws for a status name that is not a PlaylistManagerState
					// constant. Only ERROR_EXPANDING changes anything: it stops the refresh
					// animation started by expandPlaylist.
					PlaylistManagerState state = PlaylistManagerState.valueOf( statusName );
					switch ( state ) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}

			}
		}
	}

	private Playlist playlist;
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms while the service is playing. A position of -1 is passed to the bar as is and the label
	 * shows 0:00. With seekBar null, as after onStop, it neither updates nor reposts.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTime( TimeFormatter.format( currentPosition ) );
					} else {
						seekBar.setProgress( currentPosition );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioCacheController cacheHolder;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Stores, in this activity's own preferences, the first fully visible row (0 when none is) for
	 * refreshPlaylistAdapter to scroll back to, and with a playlist its player state and current
	 * index. Nothing is written before layoutManager exists.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION ) {
				index = 0;
			}

			android.content.SharedPreferences options = getPreferences( MODE_PRIVATE );
			if ( options != null ) {
				android.content.SharedPreferences.Editor editor = options.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", index );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * On connection: take the service, refresh the controls, restart the blink if paused here,
	 * then reconcile playlists. A non-empty service list that is the same playlist replaces the
	 * activity's own object, so both share one Playlist; an empty or missing service list receives
	 * the activity's playlist. A pending autoplay row from the intent wins over
	 * autoRefreshPending, which plays row 0, and both are cleared once used.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName component, IBinder binder ) {
			// The checks below allow for a null service reference.
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ( audioService != null ) {
				if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused ) {
					if ( blinkTimer != null ) {
						blinkTimer.start();
					}
				}
			}

			if ( playlist != null && audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList != null && serviceList.size() != 0 ) {
					if ( playlist.isSamePlaylist( serviceList ) ) {
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setPlayWhenReady( false );

						// The adapter is pointed at the shared object as well.
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( serviceList );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setPlayWhenReady( false );
				}

				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoRefreshPending = false;
				} else if ( autoRefreshPending ) {
					playTrack( 0 );
					autoRefreshPending = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName component ) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache service switches to audio_cache.dat and is passed this screen's own
	 * file to mergeAndDelete; on disconnection cacheHolder is dropped along with the flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName component, IBinder binder ) {
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio569491_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName component ) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Toggles the current-time label while paused; it acts only once the label has been looked up,
	 * and resetBlink leaves it visible.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler( new Runnable() {
		@Override
		public void run() {
			if ( timeCurrentView != null ) {
				timeCurrentView.setVisibility( textBlinkState ? View.VISIBLE : View.INVISIBLE );
				textBlinkState = !textBlinkState;
			}
		}
	} );

	/**
	 * Acts only once timeCurrentView has been looked up; until then the timer is not stopped.
	 */
	private void resetBlink() {
		if ( blinkTimer != null && timeCurrentView != null ) {
			blinkTimer.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * When set, the next connection or adapter refresh that finds both playlist and service plays
	 * row 0; onCreate clears it.
	 */
	private boolean autoRefreshPending;
	/**
	 * Row from the AutoPlayTrack extra, -1 for none; used once by onServiceConnected or
	 * refreshPlaylistAdapter and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the playlist comes through the manager service; set in onCreate and saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF when absent; the fallbacks to the playlist,
	 * then the service, then OFF apply only when getPrefs returns null. valueOf throws for a
	 * stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		android.content.SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		} else {
			repeatMode = null;
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else {
				if ( audioService != null ) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode audioServiceMode;
		android.content.SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			audioServiceMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		} else {
			audioServiceMode = null;
		}
		if ( audioServiceMode == null ) {
			if ( playlist != null ) {
				audioServiceMode = playlist.shuffleMode;
			} else {
				if ( audioService != null ) {
					audioServiceMode = audioService.getShuffleMode();
				} else {
					audioServiceMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return audioServiceMode;
	}

	/**
	 * Modes live in this named file, while savePlaybackState and refreshPlaylistAdapter use the
	 * activity's own getPreferences file.
	 */
	private android.content.SharedPreferences getPrefs() {
		return getSharedPreferences( "com.branodor.syubbanulmuslimin.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so writes count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Inflates the controls and wires their clicks, sets up the list, restores dialog and menu
	 * state, reads the autoplay row, then gets a playlist: a non-expandable one is built from the
	 * resource arrays right away, an expandable one is requested from the manager, and while the
	 * manager is already loading only the menu flags and animation are restored. Volume keys, ads,
	 * the display rotation and theme colours come last.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio569491_activity_title );

		// Setup audio controls
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			stub.setInflatedId( ViewStub.NO_ID );
			View view = stub.inflate();
			if ( view == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById( R.id.prev );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}
		imageButton = (ImageButton) findViewById( R.id.next );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}
		imageButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		// Setup list view
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameRes == -1 ) {
			appNameRes = AppUtils.getAppNameRes( this );
		}

		// Initialize audio player
		boolean trackInfoPending = false;
		boolean hasSavedInstanceState = savedInstanceState != null;
		if ( hasSavedInstanceState ) {

			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

			// Keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
		}

		autoRefreshPending = false;

		// While the manager is already loading no second request is sent.
		if ( !Audio569491_PlaylistManager.isLoading( this ) ) {
			// Load playlist
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio569491_track_types, R.array.Audio569491_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Max age 0 while track info is showing or pending, otherwise 86400000 ms, one
				// day.
				loadPlaylistFromFile( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Audio569491/playlist_1009567_702704_569491";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources( this,
						R.array.Audio569491_track_files, R.array.Audio569491_track_titles,
						R.array.Audio569491_track_descriptions, R.array.Audio569491_track_types
				);
				// The id is this class's name, the same id expandPlaylist gives, so both build
				// paths produce playlists with one id.
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On recreation these flags came from the saved bundle instead.
			if ( !hasSavedInstanceState ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio569491_track_types, R.array.Audio569491_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Audio569491_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display defaultDisplay = wm.getDefaultDisplay();
		if ( defaultDisplay != null ) {
			displayRotation = defaultDisplay.getRotation();
		}

		applyThemeColors( -1 );
	}

	/**
	 * Hands the manager a playlist from the builder carrying this screen's path, modes and id,
	 * then asks it to fill the list from the resource arrays and save it to the JSON file
	 * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio569491_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Audio569491/playlist_1009567_702704_569491";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio569491_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569491_track_files );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569491_track_titles );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569491_track_descriptions );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569491_track_types );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", "Audio569491_playlist.json" );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * savePlaybackState stored. With a playlist and service present, a pending autoplay row or
	 * autoRefreshPending starts playback only when the service is stopped, or paused on another
	 * playlist; either way the request is then cleared.
	 */
	private void refreshPlaylistAdapter() {
		if ( recyclerView == null ) {
			return;
		} else if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio569491 ) );
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		android.content.SharedPreferences options = getPreferences( MODE_PRIVATE );
		if ( options != null ) {
			int listIndex = options.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean inSame = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Example: with the service paused on this same playlist nothing starts, so the
				// paused track is kept, and the request is still cleared.
				if ( audioService.isStopped() || (audioService.isPaused() && !inSame) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else if ( autoRefreshPending ) {
				boolean inSame = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || (audioService.isPaused() && !inSame) ) {
					playTrack( 0 );
				}
			} else {
				// Nothing pending: return without touching autoRefreshPending.
				return;
			}

			autoRefreshPending = false;
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog, and both of its exits
	 * clear showingTrackInfo. Cancelling the progress dialog cancels the running loader and drops
	 * the pending item.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;

		switch ( id ) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

			dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView ).setPositiveButton( android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							showingTrackInfo = false;
						}
					} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					showingTrackInfo = false;
				}
			} ).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					if ( currentTask != null ) {
						currentTask.cancel( true );
						currentTask = null;
						pendingItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
			} );
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	View trackInfoView;

	/**
	 * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the title, falling back to
	 * track_has_no_title, and shows each of the artist, album, year, stream and description
	 * sections only when its text is non-empty. For DIALOG_GETTING_TRACK_INFO it starts the lookup
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog ) {
		super.onPrepareDialog( dialogId, dialog );

		switch ( dialogId ) {
		case DIALOG_TRACK_INFO:
			// Filled only while the dialog is meant to be showing and its view exists.
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView textView;
				View heading = null;
				View divider = null;

				textView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( textView != null ) {
					textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				heading = trackInfoView.findViewById( R.id.artist_heading );
				divider = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				divider = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				divider = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				divider = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				divider = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// Posted so the scroll is applied after the dialog's views are laid
							// out.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( divider != null ) {
						divider.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingItem;
			if ( item != null ) {
				// A live stream whose path equals lastBadHtml skips the lookup and shows the item
				// without stream metadata.
				if ( item.type.isLiveStream() ) {
					if ( hasNewTrackInfo( item.path ) ) {
						Audio569491_AudioLoadCallback callback = new Audio569491_AudioLoadCallback( this, item );
						TrackInfoLoader streamTask = new TrackInfoLoader( callback );
						currentTask = streamTask;
						streamTask.execute( item.path );
					} else {
						showTrackInfo( item, TrackInfo.empty() );
					}
				} else {
					Audio569491_TrackInfoCallback fileCallback = new Audio569491_TrackInfoCallback( this, item );

					// Assets are opened by file descriptor from the playlist folder; any other
					// non-stream item is fetched by URL.
					if ( item.isAsset() ) {
						TrackInfoFileLoader assetTask = new TrackInfoFileLoader( fileCallback );
						currentTask = assetTask;
						try {
							String fileName = item.path;
							String subfolder = playlist != null ? playlist.folder : null;
							String filePath;

							// Example: folder music and path a.mp3 give music/a.mp3; a null or
							// empty folder gives a.mp3.
							if ( subfolder != null && !"".equals( subfolder ) ) {
								filePath = subfolder + "/" + fileName;
							} else {
								filePath = fileName;
							}

							assetTask.execute( getAssets().openFd( filePath ) );
						} catch ( IOException e ) {
							// When the asset cannot be opened the lookup state is cleared and the
							// fallback runnable is posted instead.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if ( handler != null ) {
								handler.post( new Audio569491_TrackInfoFallback( this, item ) );
							}
						}
					} else {
						TrackInfoUrlLoader urlTask = new TrackInfoUrlLoader( fileCallback );
						currentTask = urlTask;
						urlTask.execute( item.path );
					}
				}
			} else {
				// With no pending item an error notifier is posted instead of a lookup.
				if ( handler != null ) {
					handler.post( new Audio569491_TrackInfoErrorNotifier( this ) );
				}
			}

			break;
		}
	}

	/**
	 * Cancels a running info loader and drops the service reference; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if ( currentTask != null ) {
			currentTask.cancel( true );
			currentTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the list scroll and playback state each time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only for expandable playlists: refreshes ads and reloads by the manager's last status,
	 * expanding again after EXPANDED and reading the file with a one-day maximum age after SAVED;
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdLoader.refresh();

			final PlaylistManagerState status = Audio569491_PlaylistManager.loadStatus( this );
			if ( status == PlaylistManagerState.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistManagerState.SAVED ) {
				loadPlaylistFromFile( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the framework retains state for a configuration change; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll is saved only while the info dialog
	 * shows, and onCreate otherwise defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if ( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	/**
	 * Reads the player type, binds to the audio service unless a bind is already up or requested,
	 * registers each of the three local receivers not yet registered, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBindRequested ) {
			serviceBindRequested = true;

			Intent svc = new Intent( "com.branodor.syubbanulmuslimin.audio.action.START", null, this, AudioService.class );
			svc.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0 );
			bindService( svc, serviceConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter iFilter = new IntentFilter( "com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.broadcast.ERROR" );
			iFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver( audioServiceReceiver, iFilter );
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter iFilter = new IntentFilter( "com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR" );
			iFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver( ringtoneReceiver, iFilter );
		}

		if ( playlistReceiver == null ) {
			IntentFilter iFilter = new IntentFilter( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			iFilter.addAction( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.broadcast.ERROR" );
			iFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver( playlistReceiver, iFilter );
		}

		refreshPlaybackUi();
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds, unregisters the receivers and forgets cached views. The flags cleared here let the
	 * next onStart bind and register again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && !Audio569491_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}

		if ( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( serviceBindRequested ) {
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// With seekBar null, a pending progressUpdater run finds no bar and stops reposting
		// itself.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * When the menu item does not exist yet, startProgressWhenReady stays true so onCreateOptionsMenu
	 * starts the animation once it creates the item; once started, it is false. Example:
	 * expandPlaylist from onCreate runs before the menu exists.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up afresh. Without the service, or with the service on another playlist,
	 * everything resets to the no_track state and the list is redrawn. Otherwise the bar is
	 * enabled and, once prepared, its maximum, position, times and title come from the service and
	 * the progress updater starts while playing; the seek listener is installed again on each
	 * call.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService == null || !isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled( true );

				if ( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when nothing or no_track is shown, so a message
					// set from an ERROR broadcast stays.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}

					int duration = audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						// Only user drags seek, and only while the service holds this playlist;
						// the label follows the drag either way.
						if ( fromUser && audioService != null ) {
							if ( isPlayingCurrentPlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}

	/**
	 * Makes this playlist the manager's current one, then asks the manager to write it to the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.action.SAVE",
				null, this, Audio569491_PlaylistManager.class );
		intent.putExtra( "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", "Audio569491_playlist.json" );
		Audio569491_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	@Override
	protected void onToolbarSwatchReady( int toolbarColor, int titleTextColor ) {
		// -1 means no swatch color and the background is left alone. titleTextColor is passed on as
		// is, so -1 there falls back to the theme colors.
		if ( toolbarColor != -1 ) {
			controlsColor = toolbarColor;

			LinearLayout colorLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( colorLayout != null ) {
				colorLayout.setBackgroundColor( controlsColor );
			}
		}

		applyThemeColors( titleTextColor );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio569491_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Adds entries only for a valid row; each item's group id is the command and its item id the
	 * row. Track info needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem currentItem = playlist.getItem( position );
			if ( currentItem != null ) {
				menu.setHeaderTitle( currentItem.title );
				menu.add( MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( contextRingtoneEnabled && hasTelephony() ) {
				menu.add( MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}

			if ( contextNotificationEnabled ) {
				menu.add( MENU_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( contextAlarmEnabled ) {
				menu.add( MENU_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( contextShareEnabled ) {
				menu.add( MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onItemClick( int position ) {
		// Negative positions are ignored.
		if ( position < 0 ) {
			return;
		}

		playTrack( position );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		Intent intent;
		// Menu items carry the track position as item id and the command as group id, as set in
		// onCreateContextMenu.
		final int positionId = item.getItemId();
		if ( positionId == -1 ) {
			return super.onContextItemSelected( item );
		}

		final int command = item.getGroupId();

		switch ( command ) {
		case MENU_CONTEXT_RINGTONE:
			if ( contextRingtoneEnabled ) {
				// Sound commands first need permission to write system settings, then storage
				// permission, before setTrackAsSound runs.
				if ( canWriteSettings() ) {
					saveTrackWithPermission( MENU_CONTEXT_RINGTONE, positionId );
				} else {
					requestWriteSettings( MENU_CONTEXT_RINGTONE, positionId );
				}
			}
			return true;

		case MENU_CONTEXT_NOTIFICATION_SOUND:
			if ( contextNotificationEnabled ) {
				if ( canWriteSettings() ) {
					saveTrackWithPermission( MENU_CONTEXT_NOTIFICATION_SOUND, positionId );
				} else {
					requestWriteSettings( MENU_CONTEXT_NOTIFICATION_SOUND, positionId );
				}
			}
			return true;

		case MENU_CONTEXT_ALARM_SOUND:
			if ( contextAlarmEnabled ) {
				if ( canWriteSettings() ) {
					saveTrackWithPermission( MENU_CONTEXT_ALARM_SOUND, positionId );
				} else {
					requestWriteSettings( MENU_CONTEXT_ALARM_SOUND, positionId );
				}
			}
			return true;

		case MENU_CONTEXT_TRACK_INFO:
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( positionId );
				if ( audioItem != null ) {
					// Set before showDialog so onPrepareDialog starts the lookup for this item.
					pendingItem = audioItem;
					showDialog( DIALOG_GETTING_TRACK_INFO );
				}
			}
			return true;

		case MENU_CONTEXT_SHARE:
			if ( contextShareEnabled ) {
				String shareString;

				if ( playlist != null ) {
					AudioItem currentItem = playlist.getItem( positionId );
					if ( currentItem != null ) {
						String subject = buildNowPlayingText( currentItem );
						// An empty subject falls back to listening_to with the app name.
						shareString = subject.length() == 0 ? getString( R.string.listening_to, AppUtils.getAppName( this, appNameRes ) ) : subject;
					} else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						shareString = null;
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					shareString = null;
				}

				if ( shareString != null ) {
					Intent shareIntent = new Intent( Intent.ACTION_SEND );
					shareIntent.setType( "text/plain" );
					shareIntent.putExtra( Intent.EXTRA_TEXT, shareString );
					startActivity( shareIntent );
				}
			}
			return true;

		// Builds a play intent for this row with the player type, playlist id, manager prefix and
		// title, wraps it and a playlist load intent in PendingIntents, and asks the cache to
		// download the file and then fire the play intent. Live streams and items that are not
		// downloadable are skipped.
		case MENU_CONTEXT_PLAY_FROM_CACHE:
			if ( playlist != null ) {
				AudioItem currentItem = playlist.getItem( positionId );

				if ( currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream() ) {
					// Each PendingIntent gets a fresh request code from IdGenerator, since
					// PendingIntents that differ only in extras would otherwise match one that
					// already exists.
					int requestCode = IdGenerator.next();

					String currentTitle = currentItem.title;

					Intent playIntent = new Intent( "com.branodor.syubbanulmuslimin.audio.action.PLAY", null, this, AudioService.class );
					playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", positionId );
					playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0 );
					if ( playlist != null ) {
						playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYLIST_ID", playlist.id );
					}

					playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYLIST_MANAGER_PREFIX", Audio569491_PlaylistManager.getActionPrefix() );
					if ( currentTitle != null && !currentTitle.isEmpty() ) {
						playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.TITLE", currentTitle );
					}

					Intent loadIntent = Audio569491_PlaylistManager.createLoadIntent( this, "Audio569491_playlist.json" );
					PendingIntent pendingLoadIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 );

					playIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );
					PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
					if ( pendingIntent == null ) {
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with AUTOPLAY set.
					if ( audioCacheService != null ) {
						audioCacheService.startDownload( currentItem.path, false, true, pendingIntent );
					} else {
						Intent cacheIntent = new Intent( "com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.FROM_URI", currentItem.path );
						cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.AUTOPLAY", true );
						cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT", pendingIntent );
						startService( cacheIntent );
					}
				}
			}
			return true;

		case MENU_CONTEXT_DOWNLOAD:
			if ( playlist != null ) {
				AudioItem currentItem = playlist.getItem( positionId );

				if ( currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream() ) {
					// Same two routes as above, with AUTOPLAY false for the intent.
					if ( audioCacheService != null ) {
						audioCacheService.download( currentItem.path );
						return true;
					}

					Intent cacheIntent = new Intent( "com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.FROM_URI", currentItem.path );
					cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false );
					startService( cacheIntent );
				}
			}
			return true;

		case MENU_CONTEXT_CANCEL_DOWNLOAD:
			if ( playlist != null && audioCacheService != null ) {
				AudioItem currentItem = playlist.getItem( positionId );

				if ( currentItem != null ) {
					audioCacheService.cancelDownload( currentItem.path );
				}
			}
			return true;

		case 14:
		case MENU_CONTEXT_PLAY:
			playTrack( positionId );
			return true;

		case MENU_CONTEXT_PAUSE:
			// Pause and stop act only on the row that is current in the playlist the service
			// holds.
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( positionId ) ) {
				audioService.startIndex = 0;
				audioService.setPlayWhenReady( false );
				intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return true;

		case MENU_CONTEXT_STOP:
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( positionId ) ) {
				audioService.startIndex = 0;
				audioService.setPlayWhenReady( false );
				intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return true;

		case MENU_CONTEXT_RESTART:
			// On the service's current row, playback seeks to 0 and, with the cache bound, the
			// stored progress is zeroed; on any other row only the stored progress is zeroed,
			// which needs the cache. The list is redrawn when anything changed.
			if ( audioService != null && playlist != null ) {
				boolean refreshAdapter = false;

				if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( positionId ) ) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady( false );
					audioService.seekTo( 0 );
					if ( audioCacheService != null ) {
						audioCacheService.setProgress( playlist.getPath( positionId ), 0 );
					}
					refreshAdapter = true;
				} else if ( audioCacheService != null ) {
					audioCacheService.setProgress( playlist.getPath( positionId ), 0 );
					refreshAdapter = true;
				}

				if ( refreshAdapter ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case MENU_CONTEXT_DELETE_FROM_CACHE:
			if ( playlist != null ) {
				AudioItem currentItem = playlist.getItem( positionId );

				if ( currentItem != null ) {
					if ( audioCacheService != null ) {
						audioCacheService.deleteCached( currentItem.path );
						return true;
					}

					Intent cacheIntent = new Intent( "com.branodor.syubbanulmuslimin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.branodor.syubbanulmuslimin.extra.FROM_URI", currentItem.path );
					startService( cacheIntent );
				}
			}
			return true;

		default:
			return super.onContextItemSelected( item );
		}
	}

	/**
	 * Keeps the share action always visible. The refresh item stays only when needRefreshAction is
	 * set, and an animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( !showShareAction ) {
			menu.removeItem( R.id.share );
		} else {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}

		if ( !needRefreshAction ) {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		} else {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * The shuffle items change the mode but leave handled false, so they also reach the base
	 * class. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		Intent intent;

		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText( Audio569491.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;

		case R.id.refresh:
			handled = true;
			savePlaybackState();
			expandPlaylist();
			break;

		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
			break;

		case R.id.share:
			handled = true;
			String shareString = "";

			// Prefers the service's now-playing text and link once it is prepared, even if it
			// holds another playlist; otherwise the current row of this playlist; otherwise the
			// app name.
			if ( audioService != null && audioService.isPrepared() ) {
				String current = audioService.getNowPlayingText();
				if ( current != null && current.length() > 0 && !current.equals( getString( R.string.no_track ) ) ) {
					shareString = getString( R.string.listening_to, current );
				}

				AudioItem currentTrack = audioService.getCurrentItem();
				if ( currentTrack != null && currentTrack.hasLink() ) {
					if ( shareString.length() > 0 ) {
						shareString += " ";
					}
					shareString += currentTrack.path;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				shareString = buildNowPlayingText( playlist.getCurrentItem() );
			}

			if ( shareString.length() == 0 ) {
				shareString = getString( R.string.listening_to, AppUtils.getAppName( this, appNameRes ) );
			}

			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			shareIntent.putExtra( Intent.EXTRA_TEXT, shareString );
			startActivity( shareIntent );
			break;

		case R.id.stop:
			if ( audioService != null ) {
				intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;

		default:
			break;
		}

		if ( !handled ) {
			return super.onOptionsItemSelected( item );
		}

		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Return from the write-settings screen: resume a pending sound request if the permission
		// is now held, else drop it.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
					saveTrackWithPermission( permissionRequestCode, permissionTrackIndex );
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play always hands this playlist to the service and plays its current row. Prev and next go
	 * through the service when it holds this playlist; otherwise they only move this playlist's
	 * cursor and redraw the list.
	 */
	@Override
	public void onClick( View view ) {
		if ( view != null ) {
			switch ( view.getId() ) {
			case R.id.play:
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;

					final Intent svc = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					svc.putExtra( "com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					svc.putExtra( "com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0 );
					startService( svc );
				}
				break;
			case R.id.pause:
				if ( audioService != null ) {
					Intent svc = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( svc );
				}
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent svc = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( svc );
				}
				break;
			case R.id.prev:
				if ( isPlayingCurrentPlaylist() ) {
					Intent svc = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( svc );
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
			case R.id.next:
				if ( isPlayingCurrentPlaylist() ) {
					Intent svc = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( svc );
				} else if ( playlist != null ) {
					playlist.next( Playlist.ChangeReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles from the stored mode, not from the playlist's own field.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch ( repeatMode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes; a repeat mode
	 * outside the three known ones checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMenuItem != null ) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if ( shuffleSubmenu != null ) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item;
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					item = shuffleSubmenu.findItem( R.id.shuffle_mode_off );
				} else {
					item = shuffleSubmenu.findItem( R.id.shuffle_mode_on );
				}
				if ( item != null ) {
					item.setChecked( true );
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
		if ( repeatMenuItem != null ) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if ( repeatSubmenu != null ) {
				MenuItem item;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch ( repeatMode ) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				item = repeatSubmenu.findItem( id );
				if ( item != null ) {
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes are the sound command ids, so each grant sets the matching sound for the
	 * stored row. The pending request is cleared afterwards for every code, including those passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
		case MENU_CONTEXT_RINGTONE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case MENU_CONTEXT_ALARM_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		case MENU_CONTEXT_NOTIFICATION_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setTrackAsSound( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
}
