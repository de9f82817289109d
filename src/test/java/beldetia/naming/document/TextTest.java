/*
 * Tests chemical hits in running text, through Hits with D2S options and through Extractor
 * directly. It checks their character offsets, where words split, and the switches for SMILES,
 * InChI, CAS numbers, acronyms, elements, ions and generic names. It also checks OCR-style
 * misspellings, that a timeout argument leaves the hits unchanged, and main's debug output.
 */
package beldetia.naming.document;

import static beldetia.Structures.ASPIRIN;
import static beldetia.naming.document.Hits.hit;
import static beldetia.naming.document.Hits.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Names, SMILES, InChI and CAS numbers in running text.
 */
public class TextTest {

    /**
     * The hyphen and line break in "2-chlorophen-\nol" test a name split across lines; it is
     * reported as "2-chlorophen- ol" at 77. Offsets count from 1: "benzoic" follows 15 characters
     * and is reported at 16.
     */
    private static final String TEXT = "The mixture of benzoic acid and sodium chloride in ethanol was treated with 2-chlorophen-\n"
            + "ol and aspirin.";

    @Test
    public void namesInText() throws Exception {
        assertEquals(List.of(hit("OC(=O)c1ccccc1", "benzoic acid", 16), hit("[Na+].[Cl-]", "sodium chloride", 33),
                hit("CCO", "ethanol", 52), hit("Oc1ccccc1Cl", "2-chlorophen- ol", 77), hit(ASPIRIN, "aspirin", 98)),
                show(TEXT, new D2S.Options(), "text", "character"));
    }

    @Test
    public void smilesAndInChIInText() throws Exception {
        // "CC(=O)O" follows the 4 characters of "Add " and is reported at 5; the malformed InChI
        // must give no hit.
        String text = "Add CC(=O)O and InChI=1S/CH4/h1H4 to it, not InChI=1S/garbage.";
        D2S.Options options = new D2S.Options();
        assertEquals(List.of(hit("CC(=O)O", "CC(=O)O", 5, "smiles"), hit("C", "InChI=1S/CH4/h1H4", 17, "InChI")),
                show(text, options, "text", "character", "type"));
        // Switching SMILES off leaves only the InChI hit, and switching InChI off leaves only the
        // SMILES hit.
        options.enableSmiles = false;
        assertEquals(List.of(hit("C", "InChI")), show(text, options, "type"));
        options.enableSmiles = true;
        options.enableInChI = false;
        assertEquals(List.of(hit("CC(=O)O", "smiles")), show(text, options, "type"));
    }

    @Test
    public void scanRules() throws Exception {
        // A comma with no space, a parenthesis and a colon must all split words: aspirin inside
        // "foo(" follows 38 characters and is reported at 39, and "ethanol:water" gives two hits.
        String text = "Of phenols, aspirin,ibuprofen and foo(aspirin) in an ethanol:water mixture.";
        assertEquals(List.of(hit("Oc1ccccc1", "phenols", 4), hit(ASPIRIN, "aspirin", 13), hit("CC(C)Cc1ccc(cc1)C(C)C(=O)O", "ibuprofen", 21),
                hit(ASPIRIN, "aspirin", 39), hit("CCO", "ethanol", 54), hit("O", "water", 62)),
                show(text, new D2S.Options(), "text", "character"));
    }

    /**
     * Each token in hits is cast to Extractor.Hit, and each is turned into its matched name and
     * canonical SMILES.
     */
    private static List<String> names(Extractor x, String text) throws Exception {
        x.extract(new StringReader(text));
        List<String> names = new ArrayList<>();
        for (Extractor.Token t : x.hits) {
            names.add(((Extractor.Hit) t).name + " " + beldetia.Structures.smiles(((Extractor.Hit) t).molecule.toFormat("smiles")));
        }
        return names;
    }

    @Test
    public void refusedUnlessAccepted() throws Exception {
        String text = "The DMF with iron and chloride in ether";
        // Default settings give no hit for any of the four words; only with acronyms enabled and
        // elements, ions and generic names accepted does each come through, in text order.
        assertEquals(List.of(), names(new Extractor(0, false, true, new D2S.Options()), text));
        D2S.Options options = new D2S.Options();
        options.enableAcronyms = true;
        Extractor x = new Extractor(0, false, true, options);
        x.acceptElements(true);
        x.acceptIons(true);
        x.acceptGenericNames(true);
        assertEquals(List.of("DMF CN(C)C=O", "iron [Fe]", "chloride [Cl-]", "ether CCOCC"), names(x, text));
    }

    @Test
    public void ocrCorrections() throws Exception {
        String text = "rnethanol and l-propanol";
        assertEquals(List.of("rnethanol CO", "l-propanol CCCO"), names(new Extractor(0, false, true, new D2S.Options()), text));
        // The same misspelled text gives no hits when the third constructor argument is false.
        assertEquals(List.of(), names(new Extractor(0, false, false, new D2S.Options()), text));
    }

    @Test
    public void casNumbersOnlyWhenEnabled() throws Exception {
        // Even with CAS numbers enabled, only 64-17-5 gives a hit; 64-17-6 gives none.
        String text = "Solvent 64-17-5, not 64-17-6.";
        assertEquals(List.of(), show(text, new D2S.Options(), "text"));
        assertEquals(List.of(hit("CCO", "64-17-5", "CAS#")), show(text, new D2S.Options().enableCAS(true), "text", "type"));
    }

    @Test
    public void timeoutGivesTheSameHits() throws Exception {
        // The lists must match with 0 and with 60000 as the first constructor argument.
        assertEquals(names(new Extractor(0, false, true, new D2S.Options()), TEXT),
                names(new Extractor(60000, false, true, new D2S.Options()), TEXT));
    }

    @Test
    public void mainPrintsDebugLines() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer, which is decoded as UTF-8 below, and restored
        // in finally so later tests print normally even if main throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Extractor.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The captured output is also the failure message, so a failing run shows what main
        // printed.
        assertTrue(buffer.toString("UTF-8"), buffer.toString("UTF-8").contains("DBG: Indanyl -> [NULL]"));
    }
}
