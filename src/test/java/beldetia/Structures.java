/*
 * Test fixtures built with CDK: an aspirin SMILES, a small MRV document for ethylamine, molfile
 * and CDX bytes made from SMILES, and a canonical SMILES form that lets tests compare structures
 * however they were written. Each builder parses its input with a SMILES parser on the silent
 * builder. molfile turns any failure into an unchecked IllegalStateException, so it can run in a
 * static field initialiser.
 */
package beldetia;

import java.io.StringWriter;
import java.util.Base64;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import com.epam.indigo.Indigo;

/**
 * Structure files made for the tests, and a form of SMILES to compare structures by.
 */
public final class Structures {

    public static final String ASPIRIN = "CC(=O)Oc1ccccc1C(=O)O";

    /** Ethylamine in MRV, as an MRV document stores it. */
    public static final String MRV = "<cml xmlns=\"http://www.chemaxon.com\"><MDocument><MChemicalStruct>"
            + "<molecule molID=\"m1\"><atomArray atomID=\"a1 a2 a3\" elementType=\"C C N\" x2=\"0 1.5 2.3\" y2=\"0 0 1.3\"/>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray>"
            + "</molecule></MChemicalStruct></MDocument></cml>";

    private Structures() {
    }

    static IAtomContainer parse(String smiles) throws Exception {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    /** Canonical SMILES without explicit hydrogens. */
    public static String smiles(String smiles) throws Exception {
        // trim removes the newline that Molecule.toFormat adds, so a written record can be passed
        // straight in; suppressing hydrogens makes explicit and implicit forms canonicalise to the
        // same string.
        IAtomContainer m = AtomContainerManipulator.suppressHydrogens(parse(smiles.trim()));
        return new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.Isomeric).create(m);
    }

    public static String molfile(String smiles) {
        StringWriter out = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
            writer.write(parse(smiles));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    public static byte[] cdx(String smiles) {
        // Indigo's b64cdx gives the CDX as Base64 text; decoding it yields the binary bytes that
        // the importers and the OLE test objects take.
        return Base64.getDecoder().decode(new Indigo().loadMolecule(smiles).b64cdx());
    }
}
