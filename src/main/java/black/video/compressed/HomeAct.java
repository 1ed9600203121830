/*
 * Lets the user choose a video from the device's media store and opens CompressVideo on it.
 * onCreate makes the output folder and wires the pick button to a picker request. onActivityResult
 * resolves the returned content Uri to a file path and passes the path, name and formatted size to
 * CompressVideo as extras.
 */
package black.video.compressed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

/**
 * Home screen: the user picks a video, and CompressVideo is opened on it.
 */
public class HomeAct extends Activity {

	private static final int PICK_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_home);

		// The output folder: ffmpeg cannot write into a missing one.
		new File(Environment.getExternalStorageDirectory(), "VideoCompressorBlack").mkdirs();

		findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests and cancelled picks are dropped, so the home screen stays as
		// it is.
		if (requestCode != PICK_VIDEO || resultCode != RESULT_OK) {
			return;
		}
		Cursor cursor = getContentResolver().query(data.getData(),
				new String[] { MediaStore.Video.Media.DATA }, null, null, null);
		if (cursor.moveToFirst()) {
			File video = new File(cursor.getString(0));
			Intent intent = new Intent(this, CompressVideo.class);
			intent.putExtra("song", video.getPath());
			intent.putExtra("videoname", video.getName());
			// The size uses SI units, so a 2048-byte file is sent as "2.0 kB".
			intent.putExtra("videosize",
					CompressVideo.humanReadableByteCount(video.length(), true));
			startActivity(intent);
		}
		cursor.close();
	}
}
