package black.video.compressed.seekbar;

/** The trimmed range of the clip, in ms. */
public class VideoPlayerState {

	private int start, stop;

	public void setStart(int start) {
		this.start = start;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public int getStart() {
		return start;
	}

	public int getDuration() {
		return stop - start;
	}
}
