/*
 * Gives a molecule's SMILES in the "smiles:u" form, with surrounding whitespace trimmed.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public final class Util {

    private Util() {
    }

    /**
     * The molecule's unique (canonical) SMILES.
     */
    public static String getDictionarySmiles(Molecule m) {
        return m.toFormat("smiles:u").trim();
    }
}
