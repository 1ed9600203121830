package black.video.compressed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.javacpp.Loader;

/**
 * Runs ffmpeg with an argv whose first entry is the program name, as ffmpeg's own main takes it.
 * The ffmpeg executable is the one that org.bytedeco:ffmpeg ships.
 */
public class VideoCompressedcmd {

	/** Returns ffmpeg's exit status once it has ended. */
	public static int vidcom(String[] argv) {
		List<String> command = new ArrayList<String>();
		command.add(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class));
		command.addAll(Arrays.asList(argv).subList(1, argv.length));
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
