package black.video.compressed;

import android.content.res.Resources;

public class Utils {

	/** The display's width in pixels. */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}
}
