/*
 * Drives CompressVideo on a 10-second clip under Robolectric, covering its labels and sizing,
 * thumb drags, the preview bounded by the thumbs, and the quality tabs. Each test starts from
 * open, which feeds the clip's metadata and duration to the shadows and launches the screen with
 * HomeAct's extras.
 */
package black.video.compressed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import black.video.compressed.seekbar.VideoSliceSeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CompressVideoTest {

	private CompressVideo screen;
	private VideoSliceSeekBar bar;

	/** Opens the screen on a clip as HomeAct does, and lets the player report it prepared. */
	static CompressVideo open(String path, int durationMs) throws Exception {
		// Shadow metadata makes the clip 160 by 120 pixels and gives the shadow player its
		// duration, so no real file is needed.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		Intent intent = new Intent().putExtra("song", path).putExtra("videoname", "clip.mp4")
				.putExtra("videosize", "1.0 MB");
		CompressVideo screen = Robolectric.buildActivity(CompressVideo.class, intent).setup().get();
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		// The video view does not prepare on its own under the shadows, so the screen's own
		// listener is called with a player prepared on the same path.
		shadowOf(screen.videoView).getOnPreparedListener().onPrepared(player);
		return screen;
	}

	@Before
	public void setUp() throws Exception {
		screen = open("/sdcard/clip.mp4", 10000);
		bar = screen.videoSliceSeekBar;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The bar is 320 px wide and its thumbs 12 px in radius, so x = 12 + 296 * ms / 10000. */
	private void drag(float fromX, float toX) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					action == MotionEvent.ACTION_DOWN ? fromX : toX, 20, 0));
		}
	}

	@Test
	public void showsTheClipAndSetsTheBarOnceThePlayerIsPrepared() {
		assertEquals("clip.mp4", text(R.id.txt_videoname));
		assertEquals("1.0 MB", text(R.id.txt_videosize));
		assertEquals("/sdcard/clip.mp4", shadowOf(screen.videoView).getVideoPath());
		View container = screen.findViewById(R.id.rl_container);
		assertEquals(Utils.getScreenWidth(), container.getWidth());
		assertEquals(container.getWidth(), container.getHeight());
		assertEquals(0, bar.getLeftProgress());
		assertEquals(10000, bar.getRightProgress());
		assertEquals("00:00", text(R.id.left_pointer));
		assertEquals("00:10", text(R.id.right_pointer));

		screen.findViewById(R.id.btn_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void draggingTheThumbsTrimsTheRangeAndTheLeftOneSeeks() {
		// From x 308 (10000 ms) to x 160: round(148 * 10000 / 296) = 5000. Moving the right thumb
		// does not seek, so the position stays 0.
		drag(308, 160);
		assertEquals(5000, bar.getRightProgress());
		assertEquals("00:05", text(R.id.right_pointer));
		assertEquals("00:05", screen.endTime);
		assertEquals(0, screen.videoView.getCurrentPosition());

		// From x 12 to x 86: 74 * 10000 / 296 = 2500, and the left thumb seeks the video there;
		// the label drops the fraction, so 2500 ms reads 00:02.
		drag(12, 86);
		assertEquals(2500, bar.getLeftProgress());
		assertEquals("00:02", text(R.id.left_pointer));
		assertEquals("00:02", screen.startTime);
		assertEquals(2500, screen.videoView.getCurrentPosition());
		assertEquals(0, bar.getSelectedThumb());
	}

	@Test
	public void theLeftThumbNeverPassesTheRight() {
		drag(308, 160);
		// The left thumb is clamped at the right one's 5000, so the screen's minimum gap is zero.
		drag(12, 300);
		assertEquals(5000, bar.getLeftProgress());
		// Both thumbs sit at x 160, so the tie picks the right thumb, which cannot go below the
		// left one and stays at 5000.
		drag(160, 0);
		assertEquals(5000, bar.getLeftProgress());
		assertEquals(5000, bar.getRightProgress());
		// x 200 is 40 px from both thumbs, beyond the 24 px grab distance, so nothing moves.
		drag(200, 400);
		assertEquals(5000, bar.getRightProgress());
	}

	@Test
	public void playPreviewsFromTheLeftThumbAndPausesAtTheRight() {
		drag(12, 86);
		View play = screen.findViewById(R.id.btnPlayVideo);
		play.performClick();
		assertTrue(screen.videoView.isPlaying());
		assertEquals(2500, screen.videoView.getCurrentPosition());
		assertEquals(R.drawable.pause_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, screen.ivScreen.getVisibility());
		// While the video plays, the bar is blocked, so this drag leaves the right thumb at 10000.
		drag(308, 160);
		assertEquals(10000, bar.getRightProgress());

		play.performClick();
		assertFalse(screen.videoView.isPlaying());
		assertEquals(R.drawable.play_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, screen.ivScreen.getVisibility());
		drag(308, 160);
		assertEquals(5000, bar.getRightProgress());

		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.videoView.isPlaying());
		// Reaching the right thumb's 5000 pauses playback within 50 ms and lets the bar be dragged
		// again.
		screen.videoView.seekTo(5000);
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		assertFalse(screen.videoView.isPlaying());
		assertEquals(R.drawable.play_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		drag(160, 308);
		assertEquals(10000, bar.getRightProgress());
	}

	@Test
	public void eachQualityTabShowsItsOneIndicator() {
		View[] images = { screen.img_low, screen.img_medium, screen.img_high };
		View[] tabs = { screen.txt_low, screen.txt_medium, screen.txt_high };
		// A shown value of -1 checks the start state, where only the medium indicator is visible;
		// each click after that must show only the tapped tab's indicator.
		for (int shown = -1; shown < 3; shown++) {
			if (shown >= 0) {
				tabs[shown].performClick();
			}
			for (int i = 0; i < 3; i++) {
				boolean visible = shown == i || (shown < 0 && i == 1);
				assertEquals(visible ? View.VISIBLE : View.INVISIBLE, images[i].getVisibility());
			}
		}
	}
}
