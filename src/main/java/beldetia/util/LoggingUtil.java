package beldetia.util;

import java.util.logging.Logger;

public final class LoggingUtil {

    private LoggingUtil() {
    }

    /**
     * A java.util.logging logger named after the class.
     */
    public static Logger getLogger(Class<?> cls) {
        // Keyed by the full class name, so one class always asks for the same logger name.
        return Logger.getLogger(cls.getName());
    }
}
