/*
 * Checks the failure path of SetRingtoneService under Robolectric. An intent names an asset that
 * is not shipped and goes straight to the service's onHandleIntent, while a local receiver records
 * each broadcast action. The test then confirms that only ERROR arrived, that nothing was inserted
 * through the content resolver, and that the default notification ringtone stayed unset. listen
 * must register before run, because run delivers the queued broadcast before it returns.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's error path: a step fails, ERROR is broadcast and nothing is set. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	@Test
	public void missingAssetBroadcastsErrorAndSetsNothing() {
		Context app = RuntimeEnvironment.getApplication();
		List<String> actions = listen(app);
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The asset gone.mp3 under the folder nowhere is not among the test assets, so the service
		// has nothing to read.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Gone", null, "gone.mp3", AudioItem.Type.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "nowhere");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

		run(intent);

		List<String> expected = new ArrayList<>();
		expected.add(SetRingtoneService.ERROR);
		// Comparing whole lists proves that ERROR came exactly once and that RINGTONE_SET never
		// came.
		assertEquals(expected, actions);
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		// Null means the setting for the notification type was never written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Records the actions of the service's broadcasts, as the screens register for them. */
	static List<String> listen(Context context) {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// Intents without categories still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				actions.add(i.getAction());
			}
		}, filter);
		return actions;
	}

	/** Does the service's work for one start, as its worker thread would, and delivers its broadcast. */
	static void run(Intent intent) {
		// onHandleIntent runs on the test thread, so the service's work is finished when the call
		// returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager posts its delivery to the main looper, so without this idle the
		// list would still be empty at the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
