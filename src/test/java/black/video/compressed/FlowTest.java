/*
 * Runs the app's flow end to end under Robolectric: picking a clip on HomeAct, encoding a trimmed
 * range with the bundled ffmpeg after Done, and opening VideoPlayer. setUp registers MediaProvider
 * for the "media" authority and stores the clip's path in its static field, so every query returns
 * that one clip. The ffmpeg helper makes real clips and reads back what an encode produced.
 */
package black.video.compressed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home, Done and the player, with a media provider in the host's place and the real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	/** Answers the picker's Uri and CompressVideo's thumbnail look-up with one video. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Shared by every provider instance; setUp points it at clip.mp4 on external storage
		 * before each test.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The Uri and filters are ignored, and the row fills only the columns the caller asked
			// for, because MatrixCursor skips names outside the projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(MediaStore.Video.Media.DATA, path).add(MediaStore.Video.Media._ID, 1L);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MediaProvider.path = clip.getPath();
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	/**
	 * Runs the bundled ffmpeg with stderr merged into stdout and returns everything it printed.
	 * The exit status is not checked, so a run with only -i still yields the stream description.
	 */
	static String ffmpeg(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	/** Picks the clip on the home screen; returns the home screen's shadow. */
	private ShadowActivity pick(int resultCode) {
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.btn_pick).performClick();
		Intent request = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, request.getData());
		// The result carries a content Uri under the "media" authority, so HomeAct's query reaches
		// MediaProvider.
		shadowOf(home).receiveResult(request, resultCode,
				new Intent().setData(Uri.parse("content://media/external/video/media/1")));
		return shadowOf(home);
	}

	@Test
	public void aPickedVideoOpensCompressVideoWithItsExtras() throws Exception {
		Files.write(clip.toPath(), new byte[2048]);
		Intent open = pick(Activity.RESULT_OK).getNextStartedActivity();
		assertEquals(CompressVideo.class.getName(), open.getComponent().getClassName());
		assertEquals(clip.getPath(), open.getStringExtra("song"));
		assertEquals("clip.mp4", open.getStringExtra("videoname"));
		assertEquals("2.0 kB", open.getStringExtra("videosize"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "VideoCompressorBlack").isDirectory());
	}

	@Test
	public void aCancelledPickStaysHome() {
		assertNull(pick(Activity.RESULT_CANCELED).getNextStartedActivity());
	}

	@Test
	public void doneEncodesTheTrimmedRangeAtTheTappedQualityThenOpensThePlayer() throws Exception {
		// Makes a real 4-second, 160 by 120 clip with a test pattern and an AAC sine tone, so the
		// encode has both a video and an audio stream.
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10", "-f", "lavfi",
				"-i", "sine=duration=4", "-c:a", "aac", clip.getPath());
		// The executor then runs each AsyncTask body synchronously on the thread that submits it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// System.exit becomes a SecurityException carrying the status, and every other permission
		// check passes, so the JVM keeps running when the screen exits.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		// Each pair is a quality tab and the x264 crf value its encode must carry: high 20, low
		// 29, medium 25.
		int[][] tabs = { { R.id.txt_high, 20 }, { R.id.txt_low, 29 }, { R.id.txt_medium, 25 } };
		for (int[] tab : tabs) {
			CompressVideo screen = CompressVideoTest.open(
					pick(Activity.RESULT_OK).getNextStartedActivity().getStringExtra("song"), 4000);
			// Keeps 1000 to 3000 ms of the 4-second clip, so the output must last 2 seconds.
			screen.videoSliceSeekBar.setLeftProgress(1000);
			screen.videoSliceSeekBar.setRightProgress(3000);
			screen.findViewById(tab[0]).performClick();
			screen.findViewById(R.id.create_done).performClick();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			try {
				// Idling runs the work queued by Done; the test expects that work to end in a
				// System.exit call, which surfaces here.
				shadowOf(Looper.getMainLooper()).idle();
				fail("the first commit ends the process after Done");
			} catch (SecurityException expected) {
			}
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			Intent player = shadowOf(screen).getNextStartedActivity();
			assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
			String output = player.getStringExtra("song");
			assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output));
			String probe = ffmpeg("-i", output);
			assertTrue(probe, probe.contains("Duration: 00:00:02.0"));
			assertTrue(probe, probe.contains("Video: h264") && probe.contains("Audio: aac"));
			// x264 writes its settings as text into the stream, so the raw bytes show which crf
			// was used.
			assertTrue(new String(Files.readAllBytes(new File(output).toPath()),
					StandardCharsets.ISO_8859_1).contains("crf=" + tab[1] + ".0"));
		}
		// A file named clip-0-0.mp4 in the output folder must be among the scanned paths after the
		// three runs.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(
				Environment.getExternalStorageDirectory(), "VideoCompressorBlack/clip-0-0.mp4").getPath()));
	}

	@Test
	public void thePlayerPlaysTheFileItIsGivenAndShowsItsName() {
		// The "way" extra is passed along, but VideoPlayer reads only "song" and "videoname".
		Intent intent = new Intent().putExtra("song", "/sdcard/VideoCompressorBlack/clip-0-0.mp4")
				.putExtra("way", 1).putExtra("videoname", "clip-0-0.mp4");
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		VideoView video = player.findViewById(R.id.videoview);
		assertEquals("/sdcard/VideoCompressorBlack/clip-0-0.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		assertEquals("clip-0-0.mp4", ((TextView) player.findViewById(R.id.txt_videoname)).getText().toString());
	}
}
