/*
 * Tests MolImporter on in-memory bytes and Molecule.toFormat options. Each supported kind is read
 * twice: once with its format named and once with null, so the importer has to detect it.
 * Malformed records and strings must raise MolFormatException.
 */
package beldetia.formats;

import static beldetia.Structures.ASPIRIN;
import static beldetia.Structures.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import beldetia.Structures;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MolImporterTest {

    /**
     * Two SDF records: ethanol with two data fields in this order, then benzene with none; read
     * expects the values after the SMILES in the same order.
     */
    private static final String SDF = Structures.molfile("CCO") + "> <Confidence_estimate>\n0.75\n\n> <source>\nlab\n\n$$$$\n"
            + Structures.molfile("c1ccccc1") + "$$$$\n";

    private static String read(byte[] data, String format) throws Exception {
        MolImporter importer = new MolImporter(new ByteArrayInputStream(data), format);
        StringBuilder sb = new StringBuilder(importer.getFormat());
        for (Molecule m; (m = importer.read()) != null; ) {
            // Adds a space, the canonical SMILES, then the rest of a "smiles:T*" record with its
            // leading SMILES and newline cut off, which leaves only tab-led property values; the
            // first SDF record gives " CCO\t0.75\tlab".
            sb.append(' ').append(smiles(m.toFormat("smiles"))).append(m.toFormat("smiles:T*").replaceAll("^\\S*|\\n", ""));
        }
        return sb.toString();
    }

    @Test
    public void readsEachKind() throws Exception {
        for (String format : new String[] {"sdf", null}) {
            assertEquals("sdf CCO\t0.75\tlab " + smiles("c1ccccc1"), read(SDF.getBytes(IO.UTF8), format));
            // Each expected string begins with the name getFormat reports, so in the null pass
            // this checks the detected kind.
            assertEquals("mol CCO", read(Structures.molfile("OCC").getBytes(IO.UTF8), format == null ? null : "mol"));
            assertEquals("mrv CCN", read(Structures.MRV.getBytes(IO.UTF8), format == null ? null : "mrv"));
            assertEquals("cdx " + smiles(ASPIRIN), read(Structures.cdx(ASPIRIN), format == null ? null : "cdx"));
            assertEquals("inchi C", read("InChI=1S/CH4/h1H4".getBytes(IO.UTF8), format == null ? null : "inchi"));
            assertEquals("smiles CCO " + smiles("c1ccccc1"), read("OCC\nc1ccccc1\n".getBytes(IO.UTF8), format == null ? null : "smiles"));
        }
    }

    @Test
    public void badRecordRaises() throws Exception {
        // The first two records are good and the third has an unreadable counts line, so only the
        // third read may throw.
        MolImporter importer = new MolImporter(new ByteArrayInputStream((SDF + "bad\n\n\n  x  y\n$$$$\n").getBytes(IO.UTF8)), "sdf");
        importer.read();
        importer.read();
        assertThrows(MolFormatException.class, importer::read);
        // The last case passes null, so input that matches no known kind must be refused with an
        // exception, not returned as null.
        for (String[] bad : new String[][] {{"C1CC(", "smiles"}, {"InChI=1S/garbage", "inchi"}, {"x\0y", null}}) {
            assertThrows(bad[0], MolFormatException.class, () -> MolImporter.importMol(bad[0], bad[1]));
        }
    }

    @Test
    public void writesSmilesWithOptions() throws Exception {
        Molecule m = MolImporter.importMol("OCC", "smiles");
        m.setProperty("text", "ethanol");
        m.setPropertyObject("character", 7);
        assertEquals("OCC\n", m.toFormat("smiles"));
        assertEquals("CCO\n", m.toFormat("smiles:u"));
        assertEquals("CCO\tethanol\t7\n", m.toFormat("cxsmiles:uT*"));
        // A pseudo atom read from [R] is written as * with its label kept in the CXSMILES
        // atom-label block.
        assertEquals("*C |$R$|\n", MolImporter.importMol("[R]C", "smiles").toFormat("cxsmiles"));
        assertThrows(IllegalArgumentException.class, () -> m.toFormat("inchi"));
    }
}
