package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * A structure with its properties; the structure is held as a CDK atom container.
 */
public class Molecule {

    private final IAtomContainer container;

    /**
     * Kept apart from the container's own properties, so getProperty and T* output never see the
     * name or comment, which go into the container.
     */
    private final PropertyContainer properties = new PropertyContainer();

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    public void add(MolAtom atom) {
        container.addAtom(atom.atom);
    }

    public MolAtom[] getAtomArray() {
        // Each call wraps the container's atoms in new MolAtom objects, in container order; an
        // empty container gives an empty array.
        MolAtom[] atoms = new MolAtom[container.getAtomCount()];
        int i = 0;
        for (IAtom atom : container.atoms()) {
            atoms[i++] = new MolAtom(atom);
        }
        return atoms;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public void setName(String name) {
        container.setTitle(name);
    }

    public void setComment(String comment) {
        container.setProperty(CDKConstants.REMARK, comment);
    }

    /**
     * Marks the stereo centres as absolute, or as one racemic group when false.
     */
    public void setAbsStereo(boolean abs) {
        for (IStereoElement<?, ?> stereo : container.stereoElements()) {
            // Every stereo element gets the same group; a structure without stereo elements is
            // left as it is.
            stereo.setGroupInfo(abs ? IStereoElement.GRP_ABS : IStereoElement.GRP_RAC1);
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.setString(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        properties.setObject(key, value);
    }

    public PropertyContainer properties() {
        return properties;
    }

    /**
     * Writes the molecule as one newline-ended record. Formats: <code>smiles</code> and
     * <code>cxsmiles</code>; options after ':' are <code>u</code> (canonical) and
     * <code>T*</code> (a tab and each property value after the SMILES, in insertion order).
     *
     * @throws IllegalArgumentException for another format, or a structure that can't be written
     */
    public String toFormat(String format) {
        int colon = format.indexOf(':');
        String name = colon < 0 ? format : format.substring(0, colon);
        String options = colon < 0 ? "" : format.substring(colon + 1);
        // T* may stand anywhere among the options, e.g. "cxsmiles:uT*".
        boolean values = options.contains("T*");
        int flavor = SmiFlavor.Isomeric;
        // Any 'u' among the options asks for canonical order: "OCC" is then written as "CCO".
        if (options.replace("T*", "").indexOf('u') >= 0) {
            flavor |= SmiFlavor.Canonical;
        }
        // Format names are matched exactly, so "SMILES" is refused.
        if (name.equals("cxsmiles")) {
            flavor |= SmiFlavor.CxSmiles;
        } else if (!name.equals("smiles")) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        StringBuilder record = new StringBuilder();
        try {
            record.append(new SmilesGenerator(flavor).create(container));
        } catch (CDKException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot write the structure as " + format, e);
        }
        if (values) {
            // Values only, without keys, in insertion order; each is written through toString, so
            // Integer 7 gives "7".
            for (Object value : properties.values()) {
                record.append('\t').append(value);
            }
        }
        return record.append('\n').toString();
    }
}
