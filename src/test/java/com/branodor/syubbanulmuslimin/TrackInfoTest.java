package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a row's context menu on each screen: rows 0 to 3 are the first shipped asset, a
 * URL track and a live stream served by a local server, and an asset that is not there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String SEP = System.getProperty("line.separator");

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio569466" }, { "Audio569485" }, { "Audio569491" } });
	}

	private final String screen;
	private Activity activity;
	private HttpServer server;
	private String base;
	private AudioItem shipped;
	private Field playlistField;
	private Playlist loaded;
	private final AtomicInteger pageRequests = new AtomicInteger();
	private volatile int pageStatus = 200;
	private volatile String page = "";

	public TrackInfoTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ID3".getBytes("UTF-8");
			int status = 200;
			if (exchange.getRequestURI().getPath().equals("/7.html")) {
				pageRequests.incrementAndGet();
				body = page.getBytes("UTF-8");
				status = pageStatus;
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Loaders run where they are started; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// binding reaches a running AudioService, as on a device
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class)).setup().get();
		PlaybackTest.runPlaylistManagers();
		playlistField = activity.getClass().getDeclaredField("playlist");
		playlistField.setAccessible(true);
		loaded = (Playlist) playlistField.get(activity);
		for (int i = 0; shipped == null; i++) {
			shipped = loaded.getItem(i).isAsset() ? loaded.getItem(i) : null;
		}
		String folder = loaded.folder;
		playlistField.set(activity, new Playlist.PlaylistExpander("test", folder == null ? "test" : folder + "/test")
				.addTracks(new String[] { shipped.path, base + "/track.mp3", base + "/;stream.mp3", "missing.mp3" },
						new String[] { shipped.title, "Url track", "Radio", "Gone" },
						new String[] { shipped.description, "From the web", "Live", "Not bundled" },
						new String[] { "ASSET", "URL", "LIVE_STREAM", "ASSET" })
				.build());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Each shipped track shows the tags that its file holds, read as Android reads Vorbis comments. */
	@Test
	public void bundledTracksShowTheTagsOfTheirFiles() throws Exception {
		// A file descriptor's data source is keyed by the descriptor object; key it by offset instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		playlistField.set(activity, loaded);
		for (int row = 0; row < loaded.size(); row++) {
			AudioItem item = loaded.getItem(row);
			if (!item.isAsset()) {
				continue;
			}
			String path = loaded.folder + "/" + item.path;
			AssetFileDescriptor fd = activity.getAssets().openFd(path);
			String key = "asset@" + fd.getStartOffset();
			fd.close();
			Map<String, String> tags = vorbisComments(activity.getAssets().open(path).readAllBytes());
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("YEAR"));
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DATE, tags.get("DATE"));

			trackInfo(row);

			assertInfo(item.title, tags.get("ARTIST"), tags.get("ALBUM"), tags.get("DATE"), null, item.description);
			// Robolectric prepares a managed dialog only when it creates it, unlike Android.
			activity.removeDialog(2);
		}
	}

	@Test
	public void urlTrackShowsTheTagsReadFromItsUrl() {
		String url = base + "/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		trackInfo(1);

		assertInfo("Url track", "Web artist", "Web album", "1999", null, "From the web");
	}

	@Test
	public void liveStreamShowsItsStatusPage() {
		page = "<html><body>5,1,12,100,4,128,Artist, Song</body></html>";

		trackInfo(2);

		assertInfo("Radio" + SEP + SEP + "Artist, Song", null, null, null,
				activity.getString(R.string.metadata_status_online) + SEP
						+ activity.getString(R.string.metadata_current_listeners, 5, 4) + SEP
						+ activity.getString(R.string.metadata_peak_listeners, 12) + SEP
						+ activity.getString(R.string.metadata_max_listeners, 100) + SEP
						+ activity.getString(R.string.metadata_bitrate, 128),
				"Live");
		assertEquals(1, pageRequests.get());
	}

	@Test
	public void failedStatusPageIsRememberedAndNotFetchedAgain() {
		pageStatus = 404;

		trackInfo(2);
		assertInfo("Radio", null, null, null, null, "Live");
		ShadowDialog.getLatestDialog().cancel();
		trackInfo(2);

		assertInfo("Radio", null, null, null, null, "Live");
		assertEquals(1, pageRequests.get());
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
		trackInfo(3);

		assertInfo("Gone", null, null, null, null, "Not bundled");
	}

	@Test
	public void noPendingItemShowsTheUnableToast() {
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void cancellingTheBusyDialogCancelsTheLoader() {
		List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		trackInfo(2);

		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		started.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, pageRequests.get());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/** The comments of an Ogg Vorbis file, from its comment header (packet type 3). */
	private static Map<String, String> vorbisComments(byte[] file) {
		ByteBuffer data = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		data.position(new String(file, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis") + 7);
		int vendorLength = data.getInt();
		data.position(data.position() + vendorLength);
		Map<String, String> tags = new HashMap<>();
		for (int count = data.getInt(); count > 0; count--) {
			byte[] comment = new byte[data.getInt()];
			data.get(comment);
			String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
			tags.put(pair[0].toUpperCase(Locale.ROOT), pair[1]);
		}
		return tags;
	}

	private void trackInfo(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the shown info dialog; null stands for a hidden section. */
	private static void assertInfo(String title, String artist, String album, String year, String status,
			String description) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, text(dialog, R.id.title_text));
		assertEquals(artist, text(dialog, R.id.artist_text));
		assertEquals(album, text(dialog, R.id.album_text));
		assertEquals(year, text(dialog, R.id.year_text));
		assertEquals(status, text(dialog, R.id.shoutcast_text));
		assertEquals(description, text(dialog, R.id.description_text));
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return dialog.isShowing() && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

}
