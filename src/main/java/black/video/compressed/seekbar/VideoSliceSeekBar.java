/*
 * Draws a trim range as a track with two thumbs, turns touch drags into thumb values and reports
 * each change to one listener. toX maps a value to a pixel inside thumb-wide margins, and
 * ACTION_MOVE inverts that mapping; both use the shared maxValue and the view width.
 * videoPlayingProgress sets blocked, which makes onTouchEvent ignore input until
 * setSliceBlocked(false) is called.
 */
package black.video.compressed.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A range from 0 to the max value (ms) with a left and a right thumb, the part between them
 * marked. While the video plays, a third marker shows its position and the thumbs cannot be
 * dragged.
 */
public class VideoSliceSeekBar extends View {

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(int leftThumb, int rightThumb);
	}

	private static final int SELECT_THUMB_NONE = 0, SELECT_THUMB_LEFT = 1,
			SELECT_THUMB_RIGHT = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thumb radius in pixels; it also sets the track's side margins and the grab distance.
	 */
	private final float thumbRadius = 12 * getResources().getDisplayMetrics().density;
	private int maxValue = 100, progressMinDiff, leftProgress, rightProgress,
			selectedThumb, videoPlayingProgress;
	private boolean blocked, isVideoStatusDisplay;
	private SeekBarChangeListener listener;

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Value 0 sits at x = thumbRadius and maxValue at width - thumbRadius; with width 320, radius
	 * 12 and max 10000, the value 5000 maps to 12 + 296 * 0.5 = 160.
	 */
	private float toX(int progress) {
		return thumbRadius + (getWidth() - 2 * thumbRadius) * progress / maxValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (blocked) {
			// Returning true even here keeps the gesture's later events coming to this view.
			return true;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is selected, if the touch is on or near it.
			float toLeft = Math.abs(x - toX(leftProgress));
			float toRight = Math.abs(x - toX(rightProgress));
			if (Math.min(toLeft, toRight) > 2 * thumbRadius) {
				selectedThumb = SELECT_THUMB_NONE;
			} else {
				// A tie goes to the right thumb, so with both thumbs at 5000 a touch at x = 160
				// moves the right one.
				selectedThumb = toLeft < toRight ? SELECT_THUMB_LEFT : SELECT_THUMB_RIGHT;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int progress = Math.round((x - thumbRadius) * maxValue
					/ (getWidth() - 2 * thumbRadius));
			if (selectedThumb == SELECT_THUMB_LEFT) {
				// The left thumb stays between 0 and rightProgress - progressMinDiff, and the
				// right thumb between leftProgress + progressMinDiff and maxValue. Setting values
				// directly through the setters applies no such bounds.
				setLeftProgress(Math.max(0,
						Math.min(progress, rightProgress - progressMinDiff)));
			} else if (selectedThumb == SELECT_THUMB_RIGHT) {
				setRightProgress(Math.min(maxValue,
						Math.max(progress, leftProgress + progressMinDiff)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selectedThumb = SELECT_THUMB_NONE;
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		paint.setColor(Color.GRAY);
		canvas.drawRect(thumbRadius, cy - 2, getWidth() - thumbRadius, cy + 2, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(toX(leftProgress), cy - 5, toX(rightProgress), cy + 5, paint);
		paint.setColor(Color.GREEN);
		canvas.drawCircle(toX(leftProgress), cy, thumbRadius, paint);
		paint.setColor(Color.RED);
		canvas.drawCircle(toX(rightProgress), cy, thumbRadius, paint);
		if (isVideoStatusDisplay) {
			paint.setColor(Color.YELLOW);
			float x = toX(videoPlayingProgress);
			canvas.drawRect(x - 3, 0, x + 3, getHeight(), paint);
		}
	}

	private void changed() {
		if (listener != null) {
			// Every set, whether from a drag or from code, passes both current values to the
			// listener before redrawing.
			listener.SeekBarValueChanged(leftProgress, rightProgress);
		}
		invalidate();
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgressMinDiff(int progressMinDiff) {
		// Takes effect on the next drag only; it neither redraws nor moves the thumbs.
		this.progressMinDiff = progressMinDiff;
	}

	public void setLeftProgress(int leftProgress) {
		this.leftProgress = leftProgress;
		changed();
	}

	public void setRightProgress(int rightProgress) {
		this.rightProgress = rightProgress;
		changed();
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	/** 1 the left thumb, 2 the right, 0 none. */
	public int getSelectedThumb() {
		return selectedThumb;
	}

	/** Shows the playing position and blocks dragging until setSliceBlocked(false). */
	public void videoPlayingProgress(int progress) {
		videoPlayingProgress = progress;
		isVideoStatusDisplay = true;
		blocked = true;
		invalidate();
	}

	public void removeVideoStatusThumb() {
		// Hides the marker but leaves blocked as it was.
		isVideoStatusDisplay = false;
		invalidate();
	}

	public void setSliceBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
