package beldetia.naming.n2s;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Corrections of the errors that text recognition makes in chemical names, in three stages from
 * safe to bold.
 */
public final class OcrCorrector {

    private OcrCorrector() {
    }

    /**
     * Stage 1, safe: typographic dashes and primes made ASCII, ligatures spelled out, soft
     * hyphens removed.
     */
    public static String correctOCRerrors(String name) {
        // Soft hyphens are removed rather than made '-'. A double prime becomes two apostrophes:
        // "2″" gives "2''".
        return name.replaceAll("[" + Standardize.DASHES + "]", "-")
                .replace('\u2032', '\'').replace("\u2033", "''")
                .replace("\ufb00", "ff").replace("\ufb01", "fi").replace("\ufb02", "fl")
                .replace("\ufb03", "ffi").replace("\ufb04", "ffl")
                .replace("\u00ad", "");
    }

    /**
     * A locant: digits, l, I and O at the start or after a bracket, comma or hyphen, ending at a
     * comma or hyphen.
     */
    private static final Pattern locant = Pattern.compile("(?<=^|[(\\[,-])[0-9lIO]+(?=[,-])");

    /**
     * Stage 2: digit and letter confusions in locants: l and I read as 1, and O as 0 beside a
     * digit; "l-propanol" gives "1-propanol". A lone O stays, as in "O-methyl".
     */
    public static String correctOCRerrorsStage2(String name) {
        Matcher m = locant.matcher(name);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String loc = m.group().replace('l', '1').replace('I', '1');
            // O becomes 0 only when the locant already holds a digit after the l/I step: "lO-"
            // gives "10-".
            if (loc.matches(".*[0-9].*")) {
                loc = loc.replace('O', '0');
            }
            // loc holds only digits and letters, so no '$' or '\' needs quoting.
            m.appendReplacement(sb, loc);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Stage 3: letter confusions inside words: "rn" read for "m", and 0 for o between letters;
     * "rnethanol" gives "methanol".
     */
    public static String correctOCRerrorsStage3(String name) {
        // Every "rn" is replaced, including real ones: "ornithine" becomes "omithine".
        return name.replace("rn", "m").replaceAll("(?<=\\p{L})0(?=\\p{L})", "o");
    }
}
