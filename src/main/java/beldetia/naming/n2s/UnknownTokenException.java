package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * A name whose beginning is understood, followed by a token that is not.
 */
public class UnknownTokenException extends NameFormatException {

    private final String prefix;
    private final String unknownToken;

    /**
     * The message is built from both parts; prefix is the understood beginning and unknownToken
     * the first part after it that is not understood.
     */
    public UnknownTokenException(String prefix, String unknownToken) {
        super("Unknown token '" + unknownToken + "' after '" + prefix + "'");
        this.prefix = prefix;
        this.unknownToken = unknownToken;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUnknownToken() {
        return unknownToken;
    }
}
