package personal.wuyi.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Helpers for streams.
 */
public class IoUtil {
    private IoUtil() {
    }

    /**
     * Close {os} if it is not null; an IOException is logged with {errorMsg}.
     */
    public static void closeOutputStream(OutputStream os, Logger logger, String errorMsg) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                logger.error(errorMsg, e);
            }
        }
    }
}
