/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService by sending it action intents. onCreate either builds the playlist
 * straight from resource arrays or, when the playlist is expandable, asks the playlist manager
 * service to load a saved copy. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it to the audio service and
 * redraws the list. onStart binds the audio service and registers three local receivers, and
 * onStop undoes both, so player updates reach the screen only between those two calls.
 * Long-pressing a row opens a context menu whose group id picks an action (set as a sound, share,
 * track info, cache download) and whose item id carries the track index; shuffle and repeat modes
 * are kept in shared preferences and applied to both the activity's and the service's playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as click listener for the control bar buttons and as the item-click and context-menu
 * callback of its TrackListAdapter, which passes a track index into onItemClick and
 * onCreateContextMenu.
 */
public class Audio569485 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuCreator
{
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether a parent can be
     * reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toolbar color.
    private int toolbarColor;

    /**
     * -1 means not resolved yet; onCreate reads the app name resource once.
     */
    int appNameRes = -1;

    // Permission request id
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * Each code is both the value kept in permissionRequest and the request code passed to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can map a grant back to
     * ringtone, notification or alarm.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    // Request code of the write settings screen.
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Permission request data
    private int permissionRequest = -1;
    /**
     * Track index waiting on a permission; -1 means none. It is written together with
     * permissionRequest and reset to -1 with it after a grant, a denial or a cancelled dialog.
     */
    private int pendingIndex = -1;

    /**
     * Assigned in onCreate and used afterwards without null checks, so it must be found in the
     * audio_main layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so quick taps on shuffle or repeat replace the shown
     * text instead of queueing toasts.
     */
    private Toast toast = null;

    /**
     * The activity's copy of the playlist; null until onCreate builds it or a playlist manager
     * broadcast supplies one, and replaced wholesale by the service's copy on connect when both
     * are the same playlist.
     */
    private Playlist playlist;

    /**
     * Tint of active controls and indicators; applyToolbarColor recomputes it from the toolbar
     * theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint of inactive indicators (shuffle off, repeat off), derived from accentColor in
     * applyToolbarColor.
     */
    private int defaultColor = 0xDFFFFFFF;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because onStart shows the views before the connection arrives.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until the connection is lost or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart never issues a second
     * bind while one is pending or active.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while registered with the LocalBroadcastManager; onStart registers it once
     * and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set only by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheController;

    /**
     * These flags decide which context menu entries and which share action are offered;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, which always runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSync;

    @Override
    public void onItemClick(int index)
    {
        // A negative index is dropped so playTrack never sets it as the playlist's current index.
        if(index < 0)
        {
            return;
        }

        playTrack(index);
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * the item id is the track index, which onContextItemSelected reads back; a long-press on row
     * 3 with ringtone allowed adds an item with group 1 and id 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or a missing playlist leaves the menu empty, so nothing is shown.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; with no item the header falls
                // back to the generic title but the sound entries are still added.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony, so the entry is hidden on devices whose phone type is
            // none.
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Audio569485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names this activity may treat as its parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, so every instance gets the same answer for the
        // same context.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code from the system write-settings screen is ignored; the permission is
        // re-checked directly because the user may grant it and still press back.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // Resumes the action the user picked before leaving: with permissionRequest 1 and
                // pendingIndex 4, requestSaveAudio then checks storage permission and sets track 4
                // as the ringtone.
                if(permissionRequest != -1 && pendingIndex != -1)
                {
                    requestSaveAudio(permissionRequest, pendingIndex);
                }
            }
            else
            {
                // Denied: the pending request is dropped so a later grant for another reason
                // cannot act on a stale index.
                permissionRequest = -1;
                pendingIndex = -1;
            }
        }

        // Called for every request code so results the base class started still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Dispatches by view id; ids not matched below are ignored.
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play does nothing until the service is bound.
            if (audioService != null)
            {
                // The service is handed this activity's playlist before the start intent, so the
                // play action acts on this list and not on one another screen left in the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Plays the playlist's current index, or index 0 without a playlist; player type 0
                // is always sent.
                intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);

                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous goes to the service; otherwise
            // only the activity's own current index moves and the list is redrawn, and no playback
            // starts.
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service moves on its playlist, otherwise only the local
            // current index advances, with reason MANUAL.
            if(isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.ChangeReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and announced
            // with a toast.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateContextMenu; -1 cannot be a track index,
        // so such items go to the base class.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Setting a system sound needs the write-settings grant first; without it the user is
            // sent to the settings screen and onActivityResult resumes the request with the stored
            // index.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAudio(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAudio(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveAudio(PERMISSIONS_REQUEST_SET_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, index);
                    }
                }
                return true;

            case 4:
                // The flag is checked again because the menu may have been built under an earlier
                // setting.
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    // Share the track that was long clicked.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // Builds "listening to" text from the title, album, artist, year and
                            // link of the long-pressed track.
                            String shareText = getListeningText(track);

                            // No text for the track, use the default message.
                            if (shareText.length() == 0)
                            {
                                // Falls back to the app's name, resolved from appNameRes, when the
                                // built text is empty.
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                            }

                            // Create intent to share this with another app.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // shareIntent stays null when the track or the playlist was missing; the error
                    // toast was already shown, so nothing is launched.
                    if (shareIntent != null)
                    {
                        // Launch the activity to share this.
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Track info for the long-pressed row; the busy dialog's prepare step starts the
            // loader that fits the track's kind.
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // gettingTrackInfo must be set before showDialog, because onPrepareDialog
                        // reads it to choose the loader.
                        gettingTrackInfo = track;
                        showDialog(BUSY_DIALOG);
                    }
                }
                return true;

            // Download and play: a play intent wrapped in a PendingIntent is given to the cache
            // service, which can fire it once the file is cached; live streams and
            // non-downloadable tracks are skipped.
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps each one distinct, since
                        // Android matches PendingIntents by request code and intent, not by
                        // extras, and flag 0 keeps the extras of a matching existing one.
                        int autoPlayRequestId = IdGenerator.next();
                        String title = track.title;

                        Intent autoPlayIntent = new Intent("com.branodor.syubbanulmuslimin.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            // The playlist id, manager action prefix and a PendingIntent that
                            // reloads the saved playlist file let the audio service find or reload
                            // this playlist when the play intent fires later.
                            autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_MANAGER_PREFIX", Audio569485_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio569485_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null PendingIntent means nothing could be scheduled, so the user is
                        // told the audio service could not start.
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestId, autoPlayIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a start intent with the source URI, the autoplay
                            // flag and the play intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(track.path, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", track.path);
                                downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Download without autoplay; the same downloadable, non-live checks apply.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.path);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", track.path);
                            downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.path);
                    }
                }
                return true;

            case 14: // Play
            // Groups 14 and 15 both start the long-pressed track.
            case 15:
                playTrack(index);
                return true;

            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when the service holds this playlist and the long-pressed
                    // row is its current track; any other row does nothing.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisPlaylist)
                    {
                        // startIndex is reset and play-when-ready cleared before the pause action
                        // is sent.
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    // Stop uses the same current-track test as pause.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18: // Reset playback position
            {
                boolean refresh = false;
                if (audioService != null && playlist != null)
                {
                    // For the playing track the service seeks to 0 and the cached progress is
                    // cleared; for any other track only the cached progress is cleared, which
                    // needs a bound cache service.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getPath(index), 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getPath(index), 0);
                            refresh = true;
                        }
                    }

                    // The list is redrawn only when something was reset, so rows showing stored
                    // progress update.
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // delete intent with the track's URI is started.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(track.path);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.branodor.syubbanulmuslimin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", track.path);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                // Groups 5 and 7 to 10, and any above 19, are left to the base class.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569485_activity_title);

        // Inflate the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; if inflation returns nothing the stub is hidden
        // so no empty area remains.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so lookups only fill in missing references; every
        // control that is found routes its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and reused for share texts.
        if (appNameRes == -1)
        {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            // Restores the track info dialog state; showingInfo also turns true when a track info
            // load was in progress, so a playlist load started below asks for max age 0.
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A non-null item here means the user had asked for track info before recreation.
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore the state of the status text.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last status text back on the title view so the control bar does not flash
            // "no track".
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            // Restore the playlist expandable flag.
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Index of a track to start once both playlist and service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_FIELD, AUTOPLAY_TRACK_DEFAULT);
        }

        // Cleared on every creation; refreshAdapter and onServiceConnected read it to decide on
        // autoplay.
        autoPlayPending = false;

        // When the manager is not busy, this activity starts the load; otherwise it only waits for
        // the manager's broadcasts.
        if(!Audio569485_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio569485_track_types, R.array.Audio569485_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An expandable playlist is loaded from the saved file, accepting a copy up to
                // 24*60*60*1000 = 86,400,000 ms (one day) old, or passing 0 when track info was
                // showing.
                startPlaylistLoad(trackInfoShowing || showingInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with shuffle and repeat from preferences, and its id set to the class name as
                // expandPlaylist also does.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio569485_track_files, R.array.Audio569485_track_titles, R.array.Audio569485_track_descriptions, R.array.Audio569485_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation these flags were restored from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio569485_track_types, R.array.Audio569485_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion means the refresh indicator must show again.
            if (Audio569485_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Set media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Rotation at creation time; -1 stays when there is no default display.
            lastRotation = display.getRotation();
        }
        
        // Initialize the accent color.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: INFO_DIALOG shows loaded track details and BUSY_DIALOG waits for a loader;
     * onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog;

        switch (id)
        {
            case INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                trackInfoShowing = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                trackInfoShowing = false;
                            }
                        })

                        .create();
                break;

            case BUSY_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the wait stops the loader, forgets the pending item and
                        // removes the dialog, so the next showDialog builds a fresh one and starts
                        // a new load; with no loader running nothing is done.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(BUSY_DIALOG);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // The menu is rebuilt from the resource each time, so removed items must be removed again
        // here.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            // Always show the Share item in the action bar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share is pinned to the action bar with a share icon, or removed when the share
                // menu is off.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; its reference is kept for
        // startProgress and stopProgress.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now that the refresh
            // item is there.
            if (startProgressWhenReady)
            {
                startProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the ad again into the same layout used in onCreate.
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled so a late result cannot post to a dead activity;
        // onSaveInstanceState has already stored the pending item.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;

        // Only the reference is dropped; the service keeps running and onStop handles the unbind.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Items that do not set handled also go to the base class, and the method returns false
        // only when the base class returns false.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always shows the "no current track" toast.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first, since expanding replaces the playlist and
                // refreshAdapter restores the saved position.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
                
            // Shuffle items change the mode without a toast and leave handled false, so the base
            // class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items need a playlist; without one the base class gets the item.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Share text comes from the service when it has prepared a track, otherwise from
                // the playlist's current item, and finally from the app name.
                String shareText = "";

                // Share the track that was playing when menu option was touched.
                if (audioService != null && audioService.isPrepared())
                {
                    // Show the current song.
                    String nowPlaying = audioService.getNowPlayingText();
                    // The now-playing text is used unless empty or equal to the "no track" string;
                    // with "Song A" and a current item that has a link, the text becomes the
                    // listening string for "Song A", a space, then the item's path.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.path;
                    }
                }
                else
                { 
                    // -1 means the playlist has no current track, so nothing is added and the app
                    // name fallback applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Show the current track from the static playlist.
                        shareText = getListeningText(playlist.getCurrentItem());
                    }
                }

                // No current track, use the default message.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                
                // Create intent to share this with another app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                
                // Launch the activity to share this.
                startActivity(shareIntent);
                
                handled = true;
                break;
            }

            // Stop is consumed even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved here because the list's scroll position is restored from these preferences in
        // refreshAdapter.
        saveListState();

        // Cleared each pause; set again only in onRetainCustomNonConfigurationInstance.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case INFO_DIALOG:
                // Fields are filled only while the dialog is meant to show and its view exists.
                if (trackInfoShowing && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the "no title" text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text only when it has a
                    // value; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The server status block is built in showTrackInfo from the stream's listener
                    // numbers.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog's layout, putting the
                                // description back at the saved offset.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case BUSY_DIALOG:
                // The item chosen in onContextItemSelected or restored in onCreate; null means
                // nothing is waiting.
                final AudioItem audioItem = gettingTrackInfo;

                if (audioItem != null)
                {
                    // Live streams read their info from the stream path; a path equal to
                    // lastBadHtml (or a null one) skips the request and shows the item's own
                    // details.
                    if (audioItem.type.isLiveStream())
                    {
                        String html = audioItem.path;
                        if (isNewHtml(html))
                        {
                            Audio569485_AudioLoadCallback callback = new Audio569485_AudioLoadCallback(this, audioItem);

                            TrackInfoLoader htmlLoader = new TrackInfoLoader(callback);

                            // infoTask is set before execute so cancelling the busy dialog can
                            // stop this loader.
                            infoTask = htmlLoader;
                            htmlLoader.execute(html);
                        }
                        else
                        {
                            // The last html file we tried to load didn't work. Just show URL.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        Audio569485_TrackInfoCallback callback = new Audio569485_TrackInfoCallback(this, audioItem);

                        // Tracks stored in assets are opened as a file descriptor; other tracks
                        // are read from their URL.
                        if (audioItem.isAsset())
                        {
                            TrackInfoFileLoader fileLoader = new TrackInfoFileLoader(callback);

                            infoTask = fileLoader;

                            try
                            {
                                // Open a file in assets/ folder.
                                String fileUri = audioItem.path;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist's folder prefixes the asset path: folder "audio"
                                // and path "a.mp3" open "audio/a.mp3"; an empty or null folder
                                // leaves the path alone.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileUri = folder + "/" + fileUri;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileUri);
                                fileLoader.execute(fileDescriptor);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the fallback runs through the handler instead of in this
                                // callback.
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio569485_TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            TrackInfoUrlLoader htmlLoader = new TrackInfoUrlLoader(callback);

                            infoTask = htmlLoader;
                            htmlLoader.execute(audioItem.path);
                        }
                    }
                }
                else
                {
                    // A busy dialog with no pending item reports an error through the handler.
                    if (handler != null)
                    {
                        handler.post(new Audio569485_TrackInfoErrorNotifier(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();

                int menuId = R.id.shuffle_mode_off;
                if(mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = shuffleMenu.findItem(menuId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                // The submenu's check mark follows the stored repeat mode; menuId starts at "off"
                // for any mode the switch does not list.
                Playlist.RepeatMode mode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(menuId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // A grant starts the sound setting for pendingIndex; an empty result array counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs after every branch, including codes passed to the base class, so no stale request
        // survives.
        permissionRequest = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists come from the manager, so a static playlist needs nothing
        // here.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            // EXPANDED expands again and SAVED reloads the file; any other state leaves things as
            // they are.
            PlaylistManagerState state = Audio569485_PlaylistManager.getStatus(this);
            if (state == PlaylistManagerState.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistManagerState.SAVED)
            {
                // Load the saved playlist, accepting it if it is at most one day old.
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();        
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item goes into the bundle so onCreate can resume the info request.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live view only when the dialog is showing; otherwise
        // no offset is saved and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Bundle keys here must match the ones read in onCreate.
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the state of the status text.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread every start so a change made in another screen applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;

            Intent intent = new Intent("com.branodor.syubbanulmuslimin.audio.action.START", null, this, AudioService.class);
            // Player type 0 is always sent, as in the other start intents.
            intent.putExtra("com.branodor.syubbanulmuslimin.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Receives player state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless the service holds this playlist.
            IntentFilter audioFilter = new IntentFilter("com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.branodor.syubbanulmuslimin.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Setup Ringtone receiver
        if (ringtoneReceiver == null)
        {
            // Receives the set-as-sound service's success and error broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter("com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            // Receives the playlist manager's loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter playlistFilter = new IntentFilter("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs before the service connects, so it usually shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerViews();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving.
        if (playlistExpandable && !Audio569485_PlaylistManager.isSaving(this))
        {
            savePlaylistState();
        }

        if (cacheSync != null)
        {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // serviceBinding is reset only together with serviceBound. A bind still in progress at
        // stop, or one whose connection was lost, is unbound too.
        if (serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next refreshPlayerViews looks them up again and resets the track title.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        // -1 means no swatch; the control bar keeps its color, but titleTextColor is still applied.
        if (color != -1)
        {
            // The swatch color becomes the control bar's background.
            toolbarColor = color;
            
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null)
            {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Left empty, so the base class's handling of this event does not run here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every findViewById in onCreate depends on this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when a track info load finishes or falls back; the UI work is posted to the handler
     * created with the activity, so the caller's thread does not matter.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        // Cleared at once so the busy dialog's cancel listener sees no running loader.
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Removed rather than dismissed so the next request builds a new busy dialog.
                    removeDialog(BUSY_DIALOG);

                    // Only a real result adds stream details, compared by identity with
                    // TrackInfo.empty(); item "Live" with stream title "Song" becomes "Live", two
                    // line separators, then "Song".
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : audioItem.title;
                        // Status text lists online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so their rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A fresh dialog starts at the top, unlike a restored one.
                    trackInfoScrollY  = 0;
                    trackInfoShowing = true;
                    showDialog(INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Contents of the track info dialog, saved in onSaveInstanceState and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(BUSY_DIALOG) and cleared when the
     * result or an error arrives.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running loader, kept so the busy dialog and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * A live stream path that failed to load; isNewHtml compares against it, and volatile makes
     * writes from other threads visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Keys for the instance bundle; each pair of save and restore must use the same constant.
     */
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATUS_TEXT = "StatusText";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Path given to both playlist builders, in onCreate and in expandPlaylist.
     */
    private final static String PLAYLIST_PATH = "Audio569485/playlist_1009567_702704_569485";

    /**
     * True when the track resources need the playlist manager to expand them; decides loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoPlayTrack, the first track is played once the playlist and service are
     * ready.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    /**
     * The refresh menu item, or null when the menu has none; startProgress and stopProgress expand
     * and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu was built; onCreateOptionsMenu honors it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * The saved playlist file used by loading, saving, expanding and the reload intent given to
     * the audio service.
     */
    private final static String PLAYLIST_FILENAME = "Audio569485_playlist.json";

    private final static String AUTOPLAY_TRACK_FIELD = "AutoPlayTrack";
    private final static int AUTOPLAY_TRACK_DEFAULT = -1;

    /**
     * Index taken from the launch intent; reset to -1 once it has been played or checked.
     */
    private int autoPlayTrack = AUTOPLAY_TRACK_DEFAULT;

    /**
     * Managed dialog ids used with showDialog, removeDialog and the create and prepare callbacks.
     */
    final static int INFO_DIALOG = 2;
    final static int BUSY_DIALOG = 3;

    private View trackInfoView;

    /**
     * Created with the activity, so posted runnables run on its thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the listening text: the title, then the non-empty parts of album, artist and year in
     * parentheses, then the link; title "Intro" with artist "Band" and year Y gives "Intro (Band,
     * Y)".
     */
    private String getListeningText(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three parts exists, and
                // only present parts are joined with commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Add the track's link if it has one.
                if (audioItem.hasLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.path;
                }
            }
            else
            {
                // With no title, the path is used when there is one; otherwise the formatted text
                // wraps an empty string.
                title = "";

                // Without a title, show the track's URI.
                String uri = audioItem.path;
                if (uri != null && uri.length() > 0)
                {
                    title = audioItem.path;
                }
            }
        }

        // Show the title/description as the current song.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request and index, then makes sure storage can be written before setting the
     * sound; a missing grant leads to a permission request whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestSaveAudio(int request, int index)
    {
        this.permissionRequest = request;
        this.pendingIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked each time because the user can revoke it at any
        // moment.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, then request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequest is used as the request code, so the
                                // result maps back to the same sound type.
                                ActivityCompat.requestPermissions(Audio569485.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request.
                                permissionRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        }
        else
        {
            // Already granted: the sound is set at once and the pending request cleared.
            switch (permissionRequest)
            {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingIndex = -1;
        }

    }

    /**
     * Starts the manager's load of the saved playlist file; a saved copy older than
     * maxAgeMilliseconds can be refused, and the outcome arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.LOAD", null, this, Audio569485_PlaylistManager.class);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view == null)
        {
            return;
        }

        // SHUFFLE only changes the tint to the accent color and keeps the drawable already set;
        // other modes reset the drawable and use the inactive tint.
        switch (mode)
        {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, updates
     * the icon, stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        // Set the playlist mode on the static playlist.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling reorders the activity's list now, not only on the next track change.
                playlist.shuffle();
            }
        }

        // Set the playlist mode on the dynamic playlist in the service.
        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it has the same tracks as the static playlist.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // The enum name is stored, and getShuffleMode reads it back with valueOf, so only
                // names of ShuffleMode may be written under this key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
        {
            return;
        }

        // ONE_TRACK gets its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
        // differ only in tint.
        switch (mode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the icon, stores
     * the mode name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Set the playlist mode on the dynamic playlist in the service.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist mode on the static playlist.
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Read back by getRepeatMode with valueOf, so the stored text must be a RepeatMode
                // name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which value. Cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean loading)
    {
        // Pause shows and play hides only when the flag is true and the service holds this
        // playlist; the Preparing state passes true, Paused and Stopped pass false.
        boolean onPlayPlaylist = (loading && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if (onPlayPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if (onPlayPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null path counts as not new, so it is never sent to a loader.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this app; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int request, int index)
    {
        this.permissionRequest = request;
        this.pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.branodor.syubbanulmuslimin"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequest = -1;
                pendingIndex = -1;
            }
        });
    }

    private void showToast(String text)
    {
        // Empty or null text is ignored, so callers can pass null to skip the toast.
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Passing -1 takes the accent from the toolbar theme's primary text color; any other value is
     * used as the accent. If the theme attribute does not resolve, the earlier accent is kept.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeType));
            }
        }
        else
        {
            accentColor = color;
        }

        // The inactive tint starts equal to the accent and becomes the theme's secondary text
        // color for that accent when the theme resolves.
        defaultColor = accentColor;

        int themeType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeType != 0)
        {
            defaultColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeType), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when the mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist exists, that the index
     * is valid and that the track is not a live stream, then hands the item, folder and sound type
     * to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAudioAs(int index, int mode)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // A live stream cannot be set as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mode)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A device without a phone cannot use a ringtone.
                        if (!isPhoneAvailable() && mode == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.branodor.syubbanulmuslimin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mode)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time)
    {
        // The view is looked up once and cached for later updates.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes the index current in the activity's playlist, then asks the service to play it with
     * that playlist; nothing is sent when the adapter has no item at that index or the service is
     * not bound.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Play-when-ready is cleared before the play action.
            audioService.setPlayWhenReady(false);

            // Start the service, which will start the playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.branodor.syubbanulmuslimin.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlayerViews replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if(!serviceBound)
            {
                // A lost connection is bound again with the same intent; onServiceConnected then
                // refreshes the views.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Our service is already bound. Update the UI.
                refreshPlayerViews();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private String getTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this activity are accepted;
                // anything else throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Every title change goes through here so statusText always holds the shown text and can be
     * saved in the bundle.
     */
    private void setTrackTitle(String text)
    {
        // Save the status text for when the activity is restarted.
        statusText = text;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager a playlist shell built with the same path, modes and id as onCreate, then
     * asks it to fill that playlist from the four resource arrays and save the result to the
     * playlist file; the PLAYLIST_EXPANDED broadcast reports when it is done.
     */
    private void expandPlaylist()
    {
        // Let the playlist manager service expand the playlist.
        Intent intent = new Intent("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569485_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_PATH;
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        // The shell is set on the manager before the start intent so the service works on this
        // playlist object.
        Audio569485_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569485_track_files);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569485_track_titles);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569485_track_descriptions);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569485_track_types);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress until the EXPANDED broadcast or an expand error stops it.
        startProgress();
    }

    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu callback;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio569485));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-scoped preferences written by saveListState, separate from the named file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt(FIRST_VISIBLE_ITEM_INDEX_KEY, 0);
            if(layoutManager != null)
            {
                // The row that was first fully visible is scrolled back into view; 0 when nothing
                // was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null)
        {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist; either way the request is used up.
            if(autoPlayTrack >= 0)
            {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = AUTOPLAY_TRACK_DEFAULT;
            }
            else 
            {
                // Without a pending autoplay this returns early, before autoPlayPending is cleared
                // below.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.branodor.syubbanulmuslimin.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // The stored mode name, OFF when nothing is stored; valueOf throws for a name that is
            // not a RepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null)
        {
            // Get the repeat mode from the playlist (if there is one).
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // The stored mode name, SEQUENTIAL when nothing is stored; valueOf throws for a name
            // that is not a ShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null)
        {
            // Get the shuffle mode from the playlist (if there is one).
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListState()
    {
        if(layoutManager == null)
        {
            return;
        }

        // -1 means no row is fully visible, for example an empty list, so 0 is stored.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Index of first visible view in the list.
                editor.putInt(FIRST_VISIBLE_ITEM_INDEX_KEY, listIndex);

                if(playlist != null)
                {
                    // The playlist's player state name and current index are saved alongside the
                    // scroll position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound and reports holding the same playlist as this
        // activity.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // The write-settings grant exists only from Android M on; earlier versions always allow
        // it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneAvailable()
    {
        // Without a telephony manager a phone is assumed; a phone type of none means no phone.
        boolean phoneAvailable = true;

        // Without a telephony manager assume a phone; a phone type of none means no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneAvailable = false;
            }
        }

        return phoneAvailable;
    }

    private void startProgress()
    {
        // Expands the refresh item's action view now, or sets the flag so onCreateOptionsMenu does
        // it once the item exists.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service: idle values when the service is missing or
     * on another playlist, otherwise duration, position, title and play state.
     */
    private void refreshPlayerViews()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The idle state blanks everything and redraws the list so no row shows as playing.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            
            seekBar.setEnabled(true);
            
            if(audioService.isPrepared())
            {
                // The seek bar's range is the track duration, and positions from getPosition are
                // set on the same scale.
                seekBar.setMax(audioService.getDuration());
                
                // The title is replaced only when it was never shown, is missing or reads "no
                // track", so an error message set earlier stays.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // -1 means no position yet, so the bar and time show zero.
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if(audioService.isPlaying())
                {
                    // The progress updater then ticks once per second while playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on the service's playlist when it is this
                    // one; the time label follows the thumb either way.
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the activity's playlist to the playlist file through the manager; the manager's
     * current playlist is set first so the service saves this object.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.SAVE", null, this, Audio569485_PlaylistManager.class);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio569485_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);        
    }

    private void resetBlink()
    {
        // Stopping the blink may leave the time hidden mid-cycle, so it is made visible again.
        if(blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the current track of an older copy of it.
    private void syncServicePlaylist(Playlist servicePlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if(audioService != null && servicePlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                // Called before the playlists are compared.
                Playlist.ensureReady();

                if(!oldPlaylist.hasSameTracks(playlist))
                {
                    // Only an older copy of the same playlist keeps its state.
                    if(!oldPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        // A different playlist in the service is left untouched and the new one is
                        // not handed over.
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old current index is kept when it still points at the item the service
                    // is playing; otherwise the new playlist is searched for that item, then for
                    // its path. With service item B and a new list X, Y, B, the index becomes 2.
                    if(currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Find the track being played in the new playlist by item, then by uri.
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            currentIndex = servicePlaylist.indexOf(item);
                            if(currentIndex == -1)
                            {
                                currentIndex = servicePlaylist.indexOf(item.path);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // If the new playlist contains that item, then set the current item to it.
                    if(servicePlaylist.isValidIndex(currentIndex))
                    {
                        servicePlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's player state so rows show the right
                // play status.
                servicePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(servicePlaylist);
            audioService.startIndex = 0;
        }
    }

    // Player UI widgets
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Player UI state
    private String statusText;

    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible; started while paused
     * and stopped by resetBlink.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Preference key for the first visible row, shared by saveListState and refreshAdapter.
     */
    private final static String FIRST_VISIBLE_ITEM_INDEX_KEY = "listIndex";

    /**
     * Moves the seek bar and time label to the service's position and reschedules itself one
     * second later while the service is playing; it stops without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() 
    {
        public void run()
        {
            if(audioService == null || seekBar == null)
            {
                return;
            }

            int seekPosition = audioService.getPosition();
            if(seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else
            {
                // A position of -1 is passed to the seek bar as is and the label shows zero.
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // Update again in 1 second if still playing.
            if(audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.branodor.syubbanulmuslimin.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.branodor.syubbanulmuslimin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's one, a
     * missing saved copy triggers expansion, and an expand error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceIsPlayingThisPlaylist = true;

                // Without a service, or when the service plays another playlist, leave its playlist alone.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceIsPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio569485_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    // The manager's playlist becomes the activity's, taking the stored shuffle and
                    // repeat modes.
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylistState();

                    // When the service was on this playlist, it gets the new object directly, in
                    // addition to what syncServicePlaylist did.
                    if(serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerViews();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // A paused player restarts the blinking time after the refresh.
                        if(audioService.getState() == AudioService.State.Paused)
                        {
                            if(blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceIsPlayingThisPlaylist = true;

                // Without a service, or when the service plays another playlist, leave its playlist alone.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceIsPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio569485_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager had no playlist to hand over.
                stopProgress();
            }
            else if ("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // The status name must be a PlaylistManagerState; only expand errors change
                    // the screen.
                    PlaylistManagerState status = PlaylistManagerState.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the bound service.
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's reference, which may yield null, so later steps
            // check for it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerViews();
            // A paused player gets its time label blinking as soon as the connection is made.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if(audioService.getState() == AudioService.State.Paused)
                {
                    if(blinkHandler != null)
                    {
                        blinkHandler.start();
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If there isn't a playlist, replace the service's playlist with our updated playlist.
                // Otherwise, take the service's copy of the same playlist.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The activity adopts the service's object, so later changes to one are
                        // seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }

                // Autoplay runs after the playlists agree; a requested index comes first,
                // otherwise a pending request plays track 0, and both flags are cleared.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = AUTOPLAY_TRACK_DEFAULT;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its last reference. serviceBinding stays
        // set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cache service comes from the binder's reference; the two file calls then run in
            // this fixed order.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio569485_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Losing the cache connection also drops the controller.
            cacheController = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from the audio service's local broadcasts while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore notifications from services that don't match the currently playing playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.branodor.syubbanulmuslimin.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.STATE");

                // The state extra must name an AudioService.State; valueOf throws for a missing or
                // unknown name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch(state)
                {
                    // Stopped resets the bar to zero, shows play, stops the blink and blanks the
                    // title unless it already reads "no track".
                    case Stopped:
                        // Update the seekbar and current time.
                        if(seekBar == null)
                        {
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        } 
                        break;

                    // Preparing shows the new track's text and the pause button, and resets the
                    // bar to zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        // Update the seekbar and current time.
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // Playing reloads everything from the service, which also schedules the
                        // progress updater.
                        refreshPlayerViews();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows' play status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.branodor.syubbanulmuslimin.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.branodor.syubbanulmuslimin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.branodor.syubbanulmuslimin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while stopped, a shown title other than "no track"
                // is blanked instead.
                if(title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if("com.branodor.syubbanulmuslimin.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.branodor.syubbanulmuslimin.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache service's entries with the playlist's tracks and
     * the player's current item; activity must be set before execute, and the result tells the UI
     * thread whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> 
    {
        Audio569485 activity;

        // Worker thread.
        @Override
        protected final Object doInBackground(Object... params) 
        {
            boolean cacheChanged = false;

            if(activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run so each item is checked against the same settings.
                boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
                boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // Get the currently playing item in the player.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current item when the service plays another
                    // playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String target = item.path;

                            // If it is the same as the item that we are playing.
                            boolean itemCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(target))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(target);
                                // A pinned entry stays pinned only while caching is on and its
                                // named file exists; otherwise it is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean cachedVisible = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(!cachedVisible)
                                    {
                                        activity.cacheService.setPinned(target, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean cachedVisible = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(cachedVisible)
                                    {
                                        activity.cacheService.setPinned(target, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started.
                                if(autoDownload && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.path);
                                    }
                                }
                                else if(status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // If the item is no longer being played in the player, then stop the item.
                                    if (!isCurrentPlaylist || !itemCurrent)
                                    {
                                        activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // If this item is the item being played, then mark it as playing.
                            if (isCurrentPlaylist && itemCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    cacheChanged = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no current item, so only pin and downloaded
                    // states are reconciled.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String target = item.path;

                            // No audio service is running, so there is no current item.
                            if (activity.cacheService.hasEntry(target))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(target);
                                if (cacheItem.pinned)
                                {
                                    boolean cachedVisible = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(!cachedVisible)
                                    {
                                        activity.cacheService.setPinned(target, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean cachedVisible = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(cachedVisible)
                                    {
                                        activity.cacheService.setPinned(target, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(target, CacheItem.CacheItemStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the task's result and unboxed again in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        // UI thread.
        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not touch the views.
            if(isCancelled())
            {
                return;
            }

            Boolean cacheChanged = (Boolean)result;
            // The list is redrawn only when at least one entry changed.
            if(cacheChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True while the track info dialog is meant to be open; saved in the bundle and cleared by its
     * OK and cancel handlers.
     */
    boolean trackInfoShowing;
}
