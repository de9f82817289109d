package beldetia.naming.n2s;

/**
 * Options of {@link N2S#importName}.
 */
public class Options implements Cloneable {

    /**
     * null: dictionary names and systematic names; FALSE: dictionary names only; TRUE: systematic
     * names only.
     */
    public Boolean systematic;

    /**
     * Whether a lone element converts.
     */
    public boolean convertElements;

    /**
     * Whether an ion converts.
     */
    public boolean convertIons;

    /**
     * The 3rd and the 5th to 9th arguments are settings that this build does not use.
     */
    public Options(Boolean systematic, boolean convertElements, boolean option3, boolean convertIons,
            boolean option5, int option6, boolean option7, boolean option8, boolean option9) {
        // The unused arguments are not stored, so clone copies only these three fields.
        this.systematic = systematic;
        this.convertElements = convertElements;
        this.convertIons = convertIons;
    }

    @Override
    public Options clone() {
        try {
            // A shallow copy is complete, since every field is a primitive or an immutable
            // Boolean.
            return (Options) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
