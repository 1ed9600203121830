/*
 * Shows a single video: onCreate reads the file path from the "song" extra and the title from
 * "videoname", puts the title in the text view and starts playing the path at once.
 */
package black.video.compressed;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the file named by the "song" extra and shows "videoname".
 */
public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_videoplayer);

		Bundle b = getIntent().getExtras();
		((TextView) findViewById(R.id.txt_videoname)).setText(b.getString("videoname"));
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setVideoPath(b.getString("song"));
		videoView.start();
	}
}
