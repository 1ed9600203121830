/*
 * Checks three helpers as plain functions: CompressVideo's time and byte-count formatting, and
 * FileUtils' choice of an output file name.
 */
package black.video.compressed;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void timeIsMinutesAndSecondsWithMinutesWrappingAt60() {
		assertEquals("01:05", CompressVideo.getTimeForTrackFormat(65000, true));
		assertEquals("1:05", CompressVideo.getTimeForTrackFormat(65000, false));
		assertEquals("10:00", CompressVideo.getTimeForTrackFormat(600000, true));
		// 3725000 ms is 62 min 5 s; minutes are kept modulo 60, and no leading zero is expected
		// here.
		assertEquals("2:05", CompressVideo.getTimeForTrackFormat(3725000, true));
		assertEquals("0:05", CompressVideo.getTimeForTrackFormat(3605000, true));
	}

	@Test
	public void byteCountsUseSiOrBinaryUnits() {
		assertEquals("999 B", CompressVideo.humanReadableByteCount(999, true));
		// Binary units divide by 1024, so 1023 stays in bytes and 1536 becomes 1.5 KiB; SI divides
		// by 1000 and writes kB.
		assertEquals("1023 B", CompressVideo.humanReadableByteCount(1023, false));
		assertEquals("1.5 kB", CompressVideo.humanReadableByteCount(1500, true));
		assertEquals("1.5 KiB", CompressVideo.humanReadableByteCount(1536, false));
		assertEquals("2.0 GB", CompressVideo.humanReadableByteCount(2000000000L, true));
	}

	@Test
	public void targetFileNameTakesTheNextFreeNumber() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "VideoCompressorBlack");
		// With no folder yet, the first name is clip-0.mp4, built from the source's base name.
		assertEquals(new File(folder, "clip-0.mp4").getPath(), FileUtils.getTargetFileName("/DCIM/clip.mp4"));
		folder.mkdirs();
		new File(folder, "clip-0.mp4").createNewFile();
		new File(folder, "clip-1.mp4").createNewFile();
		new File(folder, "clip-2.mov").createNewFile();
		// clip-0 and clip-1 are taken as .mp4 files, and the .mov file does not claim number 2, so
		// clip-2.mp4 comes next.
		assertEquals(new File(folder, "clip-2.mp4").getPath(), FileUtils.getTargetFileName("/DCIM/clip.mp4"));
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void aNameWithoutADotThrows() {
		FileUtils.getTargetFileName("/DCIM/clip");
	}
}
