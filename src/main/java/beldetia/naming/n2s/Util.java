package beldetia.naming.n2s;

import beldetia.struc.Molecule;

public final class Util {

    private Util() {
    }

    /**
     * The property as a String, or null when absent.
     */
    public static String getProperty(Molecule m, String key) {
        // Null when the molecule has no such property; other values are given as a String.
        return m.getProperty(key);
    }
}
