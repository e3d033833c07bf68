package personal.wuyi.string;

import java.io.File;

/**
 * Helpers for file paths.
 */
public class FilePathUtil {
    private FilePathUtil() {
    }

    /**
     * Join {dirPath} and {fileName} with one separator.
     */
    public static String concatenateDirectoryPathAndFileName(String dirPath, String fileName) {
        if (dirPath.endsWith(File.separator)) {
            return dirPath + fileName;
        }
        return dirPath + File.separator + fileName;
    }
}
