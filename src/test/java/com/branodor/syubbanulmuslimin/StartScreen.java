/*
 * Prints what each screen shows once it is set up: the action bar title, the visible texts of
 * every row its list adapter binds, and the state and text of each player control. The screen is
 * either the one named by the screen property or each of the three defaults. Before each screen is
 * built, binding to AudioService is routed to a freshly created service, and
 * PlaybackTest.runPlaylistManagers runs before anything is read. Output goes to standard out with
 * no assertions, so the test fails only if a step throws.
 */
package com.branodor.syubbanulmuslimin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens a screen as the manifest starts it and prints what it shows.
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio569466 (no -Dscreen: all three screens).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	/**
	 * A control that a screen's layout lacks prints "absent" rather than failing the run.
	 */
	private static final int[] CONTROLS = { R.id.play, R.id.pause, R.id.prev, R.id.next,
			R.id.indicator_shuffle, R.id.indicator_repeat, R.id.track_title, R.id.time_current,
			R.id.time_total, R.id.seekbar };

	@Test
	public void start() throws Exception {
		// With the property unset the default is empty, which selects all three screens; any other
		// value is taken as a simple class name in this package.
		String screen = System.getProperty("screen", "");
		for (String name : screen.isEmpty()
				? new String[] { "Audio569466", "Audio569485", "Audio569491" } : new String[] { screen }) {
			// An unknown name throws ClassNotFoundException, and a class that is not an
			// AppCompatActivity makes asSubclass throw ClassCastException.
			show(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AppCompatActivity.class));
		}
	}

	/**
	 * The registration is on the shared application, so each screen in the loop gets its own new
	 * AudioService.
	 */
	private static void show(Class<? extends AppCompatActivity> screen) throws Exception {
		// binding reaches a running AudioService, as on a device
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
		PlaybackTest.runPlaylistManagers();
		System.out.println("== " + screen.getSimpleName());
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		// A null adapter prints no rows. Rows are built and bound here rather than read from the
		// laid-out list, so items outside the visible area are printed too.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			System.out.println("track " + (i + 1) + ": " + String.join(" | ", texts(row.itemView, new ArrayList<>())));
		}
		for (int id : CONTROLS) {
			View view = activity.findViewById(id);
			// isShown also needs every ancestor to be visible, so a visible control inside a
			// hidden parent prints "hidden".
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ (view == null ? "absent" : view.isShown() ? "visible" : "hidden")
					+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		}
	}


	private static List<CharSequence> texts(View view, List<CharSequence> out) {
		// Only the TextView's own visibility is tested, so a visible TextView inside a GONE layout
		// is still collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText());
		}
		// The instanceof test sits in the loop condition, so a view that is not a group runs no
		// iterations.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
