/*
 * The same screen checks are run on every Audio screen through a parameterized runner: the track
 * list, the playback controls, the shuffle and repeat modes, sharing and the per-track context
 * menu. Each test calls open, which builds the activity and runs its playlist manager requests
 * before any check. Mode state is read back from the shared preferences that all these screens
 * use. Real service binding is switched on for each test and off again afterwards.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening, the mode buttons, sharing and the track menu, on each screen as the manifest starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

	/**
	 * Each row gives the display name, the activity class, its title string and its track title
	 * array, and the runner passes them to the constructor in that order.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio569466", Audio569466.class, R.string.Audio569466_activity_title, R.array.Audio569466_track_titles },
				{ "Audio569485", Audio569485.class, R.string.Audio569485_activity_title, R.array.Audio569485_track_titles },
				{ "Audio569491", Audio569491.class, R.string.Audio569491_activity_title, R.array.Audio569491_track_titles } });
	}

	private final Class<? extends AndromoActivity> screen;
	private final int titleRes;
	private final int trackTitlesRes;
	private AndromoActivity activity;

	/**
	 * name is used only in the test's display name.
	 */
	public AudioScreensTest(String name, Class<? extends AndromoActivity> screen, int titleRes, int trackTitlesRes) {
		this.screen = screen;
		this.titleRes = titleRes;
		this.trackTitlesRes = trackTitlesRes;
	}

	/** The screens bind AudioService in onStart; Robolectric then creates it as the system would. */
	@Before
	public void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void stopBindingRealServices() {
		// Cleared so the property does not leak into other test classes in the same JVM.
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void opensWithTitleOneRowPerTrackAndIdleControls() {
		open();
		assertEquals(activity.getString(titleRes), activity.getSupportActionBar().getTitle().toString());
		String[] titles = activity.getResources().getStringArray(trackTitlesRes);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// At least two tracks are required, because
		// longPressOnRowOpensTrackMenuAndShareSendsThatTrack uses row 1.
		assertTrue(titles.length >= 2);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertTrue(list.getChildCount() > 0);
		// Only rows that were laid out are checked; each is matched to its title through its
		// adapter position.
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
			assertEquals(titles[row.getAdapterPosition()], text(row.itemView, R.id.track_row_title));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
		// "0:00" is what TimeFormatter gives for 0 ms.
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchModesAndMenusFollow() {
		open();
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The colour filter while shuffle is off, so both toggles can be compared with it.
		ColorFilter shuffleOff = shuffle.getColorFilter();
		shuffle.performClick();
		assertMode(R.string.audio_shuffle_is_on, "PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		shuffle.performClick();
		assertMode(R.string.audio_shuffle_is_off, "PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);
		assertEquals(shuffleOff, shuffle.getColorFilter());

		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// Each row gives the expected toast, icon and checked menu item for the matching entry of
		// modes.
		int[][] cycle = { { R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, R.id.repeat_mode_single },
				{ R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_all },
				{ R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_off } };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		// The three clicks give ONE_TRACK, ALL_TRACKS and OFF, so the mode ends at OFF again.
		for (int i = 0; i < modes.length; i++) {
			repeat.performClick();
			assertMode(cycle[i][0], "REPEAT_MODE", modes[i], cycle[i][2]);
			assertEquals(cycle[i][1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}

		// The menu items write the same preference keys as the buttons.
		optionsMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		optionsMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsListeningToTextAndGotoCurrentTrackShowsToast() {
		open();
		optionsMenu().performIdentifierAction(R.id.share, 0);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
				send.getStringExtra(Intent.EXTRA_TEXT));

		optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareNamesTheTappedTrack() {
		open();
		row(0).performClick();
		optionsMenu().performIdentifierAction(R.id.share, 0);
		String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(activity.getString(R.string.listening_to,
				activity.getResources().getStringArray(trackTitlesRes)[0])));
	}

	@Test
	public void longPressOnRowOpensTrackMenuAndShareSendsThatTrack() {
		open();
		List<MenuItem> items = longPress(1);
		String[] titles = activity.getResources().getStringArray(trackTitlesRes);
		assertEquals(titles[1], shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
				activity.getString(R.string.audio_context_menu_ringtone),
				activity.getString(R.string.audio_context_menu_notification_sound),
				activity.getString(R.string.audio_context_menu_alarm_sound),
				activity.getString(R.string.audio_context_menu_share)), titles(items));

		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks list position 4, the share entry in the order checked above.
		list.performItemClick(null, 4, list.getAdapter().getItemId(4));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, titles[1])));
	}

	@Test
	public void ringtoneIsOfferedOnlyWithTelephony() {
		TelephonyManager phone = (TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		open();
		assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
				activity.getString(R.string.audio_context_menu_notification_sound),
				activity.getString(R.string.audio_context_menu_alarm_sound),
				activity.getString(R.string.audio_context_menu_share)), titles(longPress(0)));
	}

	/** Opens the screen and runs the playlist manager requests it makes, as the system would. */
	private void open() {
		activity = Robolectric.buildActivity(screen).setup().get();
		// The screen may not show its playlist until these requests have run.
		PlaybackTest.runPlaylistManagers();
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Returns null for a row that was not laid out, so only the first rows are used.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and returns the entries of the context menu it shows. */
	private List<MenuItem> longPress(int position) {
		row(position).performLongClick();
		// The context menu appears as an AlertDialog whose list items are the MenuItems
		// themselves.
		ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((MenuItem) adapter.getItem(i));
		}
		return items;
	}

	private static List<String> titles(List<MenuItem> items) {
		List<String> titles = new ArrayList<>();
		for (MenuItem item : items) {
			titles.add(item.getTitle().toString());
		}
		return titles;
	}

	/** The options menu as it is prepared before it shows. */
	private Menu optionsMenu() {
		// Invalidating and then idling the main looper rebuilds the menu, so checked states
		// reflect the latest mode change.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	private void assertMode(int toastRes, String key, String mode, int checkedItem) {
		assertEquals(activity.getString(toastRes), ShadowToast.getTextOfLatestToast());
		assertEquals(mode, prefs().getString(key, null));
		assertTrue(optionsMenu().findItem(checkedItem).isChecked());
	}

	private android.content.SharedPreferences prefs() {
		// Every screen uses this one preferences file, so modes set on one screen apply to all of
		// them.
		return activity.getSharedPreferences("com.branodor.syubbanulmuslimin.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
