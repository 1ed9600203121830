/*
 * Lets the user preview a video, choose a time range on a two-thumb slice seek bar and pick one of
 * three quality levels, then re-encodes that range to a new file in a background task. Intent
 * extras supply the path, name and size, and initVideoView loads the video, its dimensions and a
 * MediaStore thumbnail. Once the player is prepared, the seek bar listener keeps the start and
 * stop of videoPlayerState in milliseconds. CompressTask turns these into whole seconds for the
 * encoder arguments built in make. StateObserver polls playback so the preview stops at the right
 * thumb, and the result is media-scanned and opened in VideoPlayer.
 */
package black.video.compressed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import black.video.compressed.seekbar.VideoPlayerState;
import black.video.compressed.seekbar.VideoSliceSeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class CompressVideo extends Activity {

	Bundle b;
	String videopath, videoname, videosize;
	private TextView textViewLeft;
	private TextView textViewRight;

	VideoSliceSeekBar videoSliceSeekBar;
	private VideoPlayerState videoPlayerState = new VideoPlayerState();

	VideoView videoView;
	/**
	 * Slice times as m:ss strings, refreshed by the seek bar listener; CompressTask reads
	 * videoPlayerState, not these strings.
	 */
	String startTime = "00", endTime;

	ImageView ivScreen;
	ImageButton btnPlayVideo;

	TextView txt_videoname, txt_videosize;
	ImageView img_low, img_medium, img_high;
	TextView txt_low, txt_medium, txt_high;
	ImageButton btn_back, create_done;
	int screenWidth, oVHeight, oVWidth;
	int leftTopY, leftBottomX, leftBottomY, leftTopX, rightBottomX,
			rightBottomY, rightTopX, rightTopY, rotationDegree;

	/**
	 * Chosen quality level: 1 low, 2 medium, 3 high. CompressTask maps it to an x264 CRF of 29, 25
	 * or 20, where a lower CRF keeps more detail.
	 */
	int Selection_Quality;

	ProgressDialog progress;

	String outPutPath, outputfile;
	int quality = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_videocropper);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		b = getIntent().getExtras();
		if (b != null) {
			videopath = b.getString("song");
			videoname = b.getString("videoname");
			videosize = b.getString("videosize");

		}

		txt_videoname = (TextView) findViewById(R.id.txt_videoname);
		txt_videosize = (TextView) findViewById(R.id.txt_videosize);
		txt_videoname.setText(videoname);
		txt_videosize.setText(videosize);

		videoView = (VideoView) findViewById(R.id.videoview);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(OnClickBack);

		create_done = (ImageButton) findViewById(R.id.create_done);
		create_done.setOnClickListener(OnClickDone);

		RelativeLayout rlcontainer = (RelativeLayout) findViewById(R.id.rl_container);
		// Makes the preview container a square as wide as the screen; the cast requires its parent
		// to be a LinearLayout, otherwise it throws ClassCastException.
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) rlcontainer
				.getLayoutParams();
		screenWidth = Utils.getScreenWidth();
		lparams.width = screenWidth;
		lparams.height = screenWidth;
		rlcontainer.setLayoutParams(lparams);

		textViewLeft = (TextView) findViewById(R.id.left_pointer);
		textViewRight = (TextView) findViewById(R.id.right_pointer);
		videoSliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.seekBar1);

		ivScreen = (ImageView) findViewById(R.id.ivScreen);
		btnPlayVideo = (ImageButton) findViewById(R.id.btnPlayVideo);
		btnPlayVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The icon is chosen from the state before performVideoViewClick toggles playback,
				// so a playing video gets the play icon back and the still thumbnail reappears.
				if (videoView != null && videoView.isPlaying()) {
					ivScreen.setVisibility(View.VISIBLE);
					btnPlayVideo
							.setBackgroundResource(R.drawable.play_btn);
				} else {
					btnPlayVideo
							.setBackgroundResource(R.drawable.pause_btn);
					ivScreen.setVisibility(View.GONE);
				}

				performVideoViewClick();
			}
		});

		initVideoView();

		img_low = (ImageView) findViewById(R.id.img_low);
		img_medium = (ImageView) findViewById(R.id.img_medium);
		img_high = (ImageView) findViewById(R.id.img_high);

		txt_low = (TextView) findViewById(R.id.txt_low);
		txt_medium = (TextView) findViewById(R.id.txt_medium);
		txt_high = (TextView) findViewById(R.id.txt_high);

		// Medium is preselected, so Done works without any tab being tapped.
		Selection_Quality = 2;

		txt_low.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Selection_Quality = 1;
				Changer_Tab(Selection_Quality);
			}
		});
		txt_medium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Selection_Quality = 2;
				Changer_Tab(Selection_Quality);
			}
		});
		txt_high.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Selection_Quality = 3;
				Changer_Tab(Selection_Quality);
			}
		});

	}

	View.OnClickListener OnClickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}
	};
	/**
	 * Pauses the preview and starts CompressTask, whose constructor shows the progress dialog on
	 * the UI thread before the background work begins.
	 */
	View.OnClickListener OnClickDone = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.e("", "== done ==");
			if (videoView != null && videoView.isPlaying()) {
				videoView.pause();
			}
			Log.e("", "== Selection ==" + Selection_Quality);
			new CompressTask().execute();

		}
	};

	/**
	 * Toggles preview playback. Resuming always restarts from the left thumb rather than from the
	 * paused position, and hands marker updates to videoStateObserver; pausing unblocks the slice
	 * thumbs and removes the playback marker.
	 */
	private void performVideoViewClick() {

		if (videoView.isPlaying()) {
			videoView.pause();
			videoSliceSeekBar.setSliceBlocked(false);
			videoSliceSeekBar.removeVideoStatusThumb();
		} else {
			videoView.seekTo(videoSliceSeekBar.getLeftProgress());
			videoView.start();
			videoSliceSeekBar
					.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
		}
	}

	private void initVideoView() {

		videoView.setVideoPath(videopath);
		// This endTime comes from the view before it is prepared; onPrepared sets it again from
		// the prepared player's duration.
		endTime = getTimeForTrackFormat(videoView.getDuration(), true);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		retriever.setDataSource(videopath);
		// Original pixel dimensions are read from metadata, and the retriever is released right
		// after with any release error ignored.
		oVWidth = Integer.valueOf(retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		oVHeight = Integer
				.valueOf(retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		try {
			retriever.release();
		} catch (Exception e) {

		}

		// Thumbnail lookup is best effort: any exception, for example from a null cursor, is
		// swallowed and leaves ivScreen unchanged.
		try {
			SearchVideo(getApplicationContext(), videopath);
		} catch (Exception e) {

		}

		// The seek bar is set up only after preparation because it needs the duration. Max and
		// right thumb equal the full duration, the left thumb starts at 0, and a minimum gap of 0
		// ms lets both thumbs meet.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				videoSliceSeekBar
						.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {

							@Override
							public void SeekBarValueChanged(int leftThumb,
									int rightThumb) {

								int selected = videoSliceSeekBar
										.getSelectedThumb();
								// 1 - left thumb is selected

								if (selected == 1) {
									videoView
											.seekTo(videoSliceSeekBar
													.getLeftProgress());
								}

								textViewLeft.setText(getTimeForTrackFormat(
										leftThumb, true));
								textViewRight.setText(getTimeForTrackFormat(
										rightThumb, true));

								startTime = getTimeForTrackFormat(leftThumb,
										true);
								videoPlayerState.setStart(leftThumb);
								endTime = getTimeForTrackFormat(rightThumb, true);
								videoPlayerState.setStop(rightThumb);

							}
						});

				endTime = getTimeForTrackFormat(mp.getDuration(), true);
				videoSliceSeekBar.setMaxValue(mp.getDuration());
				videoSliceSeekBar.setLeftProgress(0);
				videoSliceSeekBar.setRightProgress(mp.getDuration());
				videoSliceSeekBar.setProgressMinDiff(0);

			}

		});
	}

	/**
	 * Formats ms as m:ss. For example, 65000 ms gives "01:05" with the two-digit flag. Minutes
	 * wrap at 60: 3725000 ms gives "2:05", and 3605000 ms gives "0:05" because padding is tested
	 * before the wrap.
	 */
	public static String getTimeForTrackFormat(int timeInMills,
			boolean display2DigitsInMinsSection) {

		String result = "";
		int minutes = timeInMills / 60000;
		int seconds = (timeInMills - minutes * 60 * 1000) / 1000;

		result += (display2DigitsInMinsSection && minutes < 10 ? "0" : "")
				+ minutes % 60 + ":";
		result += (seconds < 10 ? ("0" + seconds) : seconds);
		Log.e("", "Display Result" + result);

		return result;
	}

	/**
	 * Re-encodes the selected range off the UI thread. The constructor runs on the thread that
	 * calls execute and shows a non-cancelable dialog, which onPostExecute dismisses.
	 */
	private class CompressTask extends AsyncTask<Void, Void, Void> {

		String inputFileName;
		private String outputformat;

		public CompressTask() {
			progress = new ProgressDialog(CompressVideo.this,
					R.style.alertDialog);
			progress.setMessage("Please Wait");
			progress.setCancelable(false);
			progress.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... urls) {

			// Positions are in milliseconds and are truncated to whole seconds, so a start of
			// 12750 ms becomes "12".
			String start = String.valueOf(videoPlayerState.getStart() / 1000);

			String duration = String.valueOf(videoPlayerState.getDuration() / 1000);

			inputFileName = videopath;
			String outPutPath;

			if (inputFileName.contains(".3gp")
					|| inputFileName.contains(".3GP")) {
				outPutPath = FileUtils
						.getTargetFileName(inputFileName.replace(".3gp",
								".3gp"));
			} else if (inputFileName.contains(".flv")
					|| inputFileName.contains(".FLv")) {
				outPutPath = FileUtils
						.getTargetFileName(inputFileName.replace(".flv",
								".flv"));
			} else if (inputFileName.contains(".mov")
					|| inputFileName.contains(".MOV")) {
				outPutPath = FileUtils
						.getTargetFileName(inputFileName.replace(".mov",
								".mov"));
			} else if (inputFileName.contains(".wmv")
					|| inputFileName.contains(".WMV")) {
				outPutPath = FileUtils
						.getTargetFileName(inputFileName.replace(".wmv",
								".wmv"));
			} else {
				outPutPath = FileUtils.getTargetFileName(inputFileName);
			}

			// getTargetFileName runs again on the already numbered name. With clip.mp4 and an
			// empty output folder, the first call gives clip-0.mp4 and this call gives
			// clip-0-0.mp4, which becomes outputfile.
			outputfile = FileUtils.getTargetFileName(outPutPath);

			// Any other level leaves quality at its previous value, which starts at 0.
			if (Selection_Quality == 1) {
				quality = 29;
			} else if (Selection_Quality == 2) {
				quality = 25;
			} else if (Selection_Quality == 3) {
				quality = 20;
			}

			try {
				make(start, duration, inputFileName, outputfile, quality);
			} catch (Exception e) {

				File sourceFile = new File(videopath);
				if (sourceFile.exists()) {
					sourceFile.delete();
					finish();
				}
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(final Void unused) {
			progress.dismiss();

			// The text after the last dot selects the MIME type for the media scan, and the
			// broadcast asks the media scanner to index the same file.
			outputformat = outputfile.substring(outputfile.lastIndexOf(".") + 1);
			File f1 = new File(outputfile);

			MediaScannerConnection.scanFile(CompressVideo.this,
					new String[] { f1.getAbsolutePath() },
					new String[] { MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(outputformat) }, null);

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(f1)));

			// The result opens in VideoPlayer with its path under "song", way set to 1 and its
			// file name, and this activity finishes before the new task starts.
			Intent intent = new Intent(CompressVideo.this, VideoPlayer.class);
			intent.putExtra("song", f1.getAbsolutePath());
			intent.putExtra("way", 1);
			intent.putExtra("videoname", f1.getName());
			CompressVideo.this.finish();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			System.exit(0);
		}
	}

	/**
	 * Finds MediaStore video rows whose DATA column contains songPath, newest _id first, and shows
	 * the first row's mini thumbnail in ivScreen. With no match the image stays as it was.
	 */
	public void SearchVideo(Context c, String songPath) {
		String[] proj = { MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.Media._ID };

		Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Video.Media.DATA + "  like ?",
				new String[] { "%" + songPath + "%" }, " _id DESC");
		int count = cursor.getCount();
		Log.e("", "count" + count);

		if (count > 0) {
			cursor.moveToFirst();
			long videoId = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
			Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(
					getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND,
					null);
			ivScreen.setImageBitmap(b);

			cursor.moveToNext();
		}
	}

	/**
	 * Below one unit it returns plain bytes. Otherwise exp is the floor of the logarithm in that
	 * base, so 1536 bytes gives "1.5 KiB" with si false (1536/1024) and "1.5 kB" with si true
	 * (1536/1000).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {

		int unit = si ? 1000 : 1024;

		if (bytes < unit)
			return bytes + " B";

		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Builds the encoder argument list and passes it to VideoCompressedcmd.vidcom. -y overwrites
	 * the output, video is re-encoded with libx264 at the given CRF and the veryfast preset, and
	 * audio is copied unchanged. -ss and -t follow the input and take start and duration in
	 * seconds.
	 */
	void make(String start, String duration, String input, String output,
			int quality) {

		String[] argcmdcompress = { "ffmpeg",
				"-y",

				"-i", input, "-vcodec", "libx264", "-crf", quality + "",
				"-acodec", "copy", "-preset", "veryfast", "-ss", start, "-t",
				duration, output };
		VideoCompressedcmd.vidcom(argcmdcompress);

	}

	/**
	 * Polls the player on the Handler's looper, which is the main thread because this field is
	 * built along with the activity. Each poll moves the seek bar's playback marker and stops
	 * playback at the right thumb.
	 */
	private class StateObserver extends Handler {

		/**
		 * Keeps a second poll message from being queued while one is pending; handleMessage clears
		 * it before deciding whether to poll again.
		 */
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			alreadyStarted = false;
			videoSliceSeekBar.videoPlayingProgress(videoView
					.getCurrentPosition());
			// Polling repeats every 50 ms while the video plays and is before the right thumb.
			// Otherwise playback is paused, the play icon and thumbnail return, and the slice is
			// unblocked.
			if (videoView.isPlaying()
					&& videoView.getCurrentPosition() < videoSliceSeekBar
							.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if (videoView.isPlaying()) {
					videoView.pause();
					btnPlayVideo
							.setBackgroundResource(R.drawable.play_btn);
					ivScreen.setVisibility(View.VISIBLE);
				}
			 	videoSliceSeekBar.setSliceBlocked(false);
				videoSliceSeekBar.removeVideoStatusThumb();
			}
		}
	}

	private StateObserver videoStateObserver = new StateObserver();

	/**
	 * Shows only the indicator for code 1, 2 or 3 and hides the other two; any other code leaves
	 * all three as they were. Selection_Quality is set by the callers, not here.
	 */
	public void Changer_Tab(int code) {

		if (code == 1) {
			img_low.setVisibility(View.VISIBLE);
			img_medium.setVisibility(View.INVISIBLE);
			img_high.setVisibility(View.INVISIBLE);
		} else if (code == 2) {
			img_low.setVisibility(View.INVISIBLE);
			img_medium.setVisibility(View.VISIBLE);
			img_high.setVisibility(View.INVISIBLE);
		} else if (code == 3) {
			img_low.setVisibility(View.INVISIBLE);
			img_medium.setVisibility(View.INVISIBLE);
			img_high.setVisibility(View.VISIBLE);
		}
	}
}
