package beldetia.naming;

/**
 * A name that is understood as far as it goes but is not complete, such as "benzoic".
 */
public class NamePrefixException extends NameFormatException {

    private final String parsed;

    public NamePrefixException(String parsed) {
        // getParsed returns the argument exactly as given, without the message's "Incomplete name:
        // " prefix.
        super("Incomplete name: " + parsed);
        this.parsed = parsed;
    }

    /**
     * The part of the name that was understood.
     */
    public String getParsed() {
        return parsed;
    }
}
