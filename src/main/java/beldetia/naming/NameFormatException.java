package beldetia.naming;

import beldetia.formats.MolFormatException;

/**
 * A name that does not convert to a structure.
 */
public class NameFormatException extends MolFormatException {

    /**
     * A MolFormatException, so a name failure is handled like any other unreadable input;
     * FilteredCase marks refusals.
     */
    public NameFormatException(String message) {
        super(message);
    }

    /**
     * A name that converts, but to a kind of structure the options refuse (a lone element or an
     * ion).
     */
    public static class FilteredCase extends NameFormatException {

        public FilteredCase(String message) {
            super(message);
        }
    }
}
