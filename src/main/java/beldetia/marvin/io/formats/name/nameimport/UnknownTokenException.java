package beldetia.marvin.io.formats.name.nameimport;

/**
 * The name importer's form of {@link beldetia.naming.n2s.UnknownTokenException}.
 */
public class UnknownTokenException extends beldetia.naming.n2s.UnknownTokenException {

    /**
     * Prefix and token pass to the base class unchanged.
     */
    public UnknownTokenException(String prefix, String unknownToken) {
        super(prefix, unknownToken);
    }
}
