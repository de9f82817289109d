package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtils {

    private TextUtils() {
    }

    /**
     * The parts between the separators, empty ones kept: "a,,b" gives "a", "", "b".
     */
    public static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Unlike String.split, trailing empty parts stay: "a," gives "a", "". An empty string
        // gives one empty part.
        for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
