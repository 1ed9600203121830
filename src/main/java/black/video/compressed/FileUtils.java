/*
 * Picks an unused, numbered output path for a video inside the VideoCompressorBlack folder on
 * external storage.
 */
package black.video.compressed;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * Returns base-N.ext for the smallest N not already in the folder: with clip-0.mp4 and
     * clip-1.mp4 present, clip.mp4 yields .../clip-2.mp4. The file name must contain a dot, or
     * substring throws StringIndexOutOfBoundsException. The folder is not created here.
     */
    public static String getTargetFileName(String inputFileName) {

        final File file = new File(inputFileName).getAbsoluteFile();
        final String fileName = file.getName();

        File outputFolder = new File(Environment.getExternalStorageDirectory() + "/VideoCompressorBlack").getAbsoluteFile();
        String[] filenames = outputFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // The filter only narrows the listing to names sharing the base and extension; the
                // exact name check is the contains test below.
                return filename != null && filename.startsWith(fileName.substring(0, fileName.lastIndexOf("."))) && filename.endsWith(fileName.substring(fileName.lastIndexOf(".")));
            }
        });
        // list() returns null when the output folder does not exist yet
        if (filenames == null) {
            filenames = new String[0];
        }

        int count = 0;
        List<String> fileList = Arrays.asList(filenames);
        while (true) {
            String targetFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "-" + String.format("%d", count++) + fileName.substring(fileName.lastIndexOf("."));
            if (!fileList.contains(targetFileName)) {
                return new File(Environment.getExternalStorageDirectory() + "/VideoCompressorBlack", targetFileName).getAbsolutePath();
            }
        }
    }
}
