package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * CAS registry numbers and the structures of those in its own table (cas.txt); no network.
 */
public final class CASNumberConverter {

    private static final Map<String, String[]> table = N2S.load("cas.txt");

    private CASNumberConverter() {
    }

    /**
     * True for the form <code>\d{2,7}-\d\d-\d</code> with a right check digit: the digits before
     * it, weighted 1, 2, 3... from the right, sum to it modulo 10.
     */
    public static boolean isCASNumber(String name) {
        // Example "7732-18-5": 8·1 + 1·2 + 2·3 + 3·4 + 7·5 + 7·6 = 105, and 105 mod 10 = 5, which
        // matches.
        if (!name.matches("\\d{2,7}-\\d\\d-\\d")) {
            return false;
        }
        String digits = name.replace("-", "");
        int sum = 0;
        for (int i = digits.length() - 2, weight = 1; i >= 0; i--, weight++) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return sum % 10 == digits.charAt(digits.length() - 1) - '0';
    }

    /**
     * The structure of a CAS number in the table, or null.
     */
    public static Molecule convertCasNumber(String name) throws MolFormatException {
        String[] entry = table.get(name);
        // The name must match a key exactly. Only the first column is used, as SMILES, so a bad
        // entry throws MolFormatException.
        return entry == null ? null : MolImporter.importMol(entry[0], "smiles");
    }
}
