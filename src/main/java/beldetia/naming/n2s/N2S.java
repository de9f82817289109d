package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;
import uk.ac.cam.ch.wwmm.opsin.ParseRulesResults;
import uk.ac.cam.ch.wwmm.opsin.ParsingException;

/**
 * Name to structure: non-systematic names (trivial, drug and solvent names, naming acronyms) from
 * the dictionary (dictionary.txt), then systematic names through OPSIN.
 */
public final class N2S {

    public static final class State {
        /**
         * True while the engine reports the parsed prefix of the names it can't convert.
         */
        public boolean optimizingPrefixes = true;
    }

    /**
     * One mutable instance shared by all callers.
     */
    private static final State state = new State();

    /**
     * Standardized name to its SMILES and, for a naming acronym, "acronym".
     */
    private static final Map<String, String[]> dictionary = load("dictionary.txt");

    private N2S() {
    }

    public static State getState() {
        return state;
    }

    /**
     * Whether the standardized word is one of the dictionary's naming acronyms, such as "dmf".
     */
    public static boolean isAcronym(String word) {
        String[] entry = dictionary.get(word);
        // Only a second column that is exactly "acronym" counts.
        return entry != null && entry.length > 1 && entry[1].equals("acronym");
    }

    /**
     * Converts a name to a structure. A result that may have more than one reading gets the
     * property "Ambiguous".
     *
     * @param context not used by this build
     * @return the structure, or null when no part of the name is understood
     * @throws NameFormatException.FilteredCase for a lone element or an ion that the options refuse
     * @throws NamePrefixException              when all the name is understood but is incomplete
     * @throws UnknownTokenException            when a token follows an understood prefix
     */
    public static Molecule importName(String name, Options options, String context) throws MolFormatException {
        // Both null and FALSE look in the dictionary first, and a dictionary hit is never checked
        // with OPSIN.
        if (options.systematic != Boolean.TRUE) {
            String[] entry = dictionary.get(Standardize.get(name));
            if (entry != null) {
                // The ion and element filters apply to dictionary hits too.
                return structure(name, entry[0], options);
            }
        }
        if (options.systematic == Boolean.FALSE) {
            // Dictionary-only mode: a miss gives null.
            return null;
        }
        OpsinResult result = NameToStructure.getInstance().parseChemicalName(name);
        // Any status other than FAILURE is accepted, as long as there is SMILES.
        if (result.getStatus() != OpsinResult.OPSIN_RESULT_STATUS.FAILURE && result.getSmiles() != null) {
            Molecule m = structure(name, result.getSmiles(), options);
            if (result.nameAppearsToBeAmbiguous()) {
                m.setProperty("Ambiguous", "true");
            }
            return m;
        }
        // A failed name is parsed again to tell "nothing understood" from an incomplete name or an
        // unknown token.
        ParseRulesResults parses;
        try {
            parses = NameToStructure.getOpsinParser().getParses(name);
        } catch (ParsingException e) {
            return null;
        }
        if (parses.getParseTokensList().isEmpty()) {
            return null;
        }
        String rest = parses.getUninterpretableName();
        // The whole name was tokenised but gives no structure.
        if (rest.isEmpty()) {
            throw new NamePrefixException(name);
        }
        String token = rest.trim();
        if (token.endsWith("-")) {
            token = token.substring(0, token.length() - 1);
        }
        // The prefix is the name without the uninterpretable rest, trimmed. A trailing hyphen is
        // removed from the token, so "foo-" reports "foo".
        throw new UnknownTokenException(name.substring(0, name.length() - rest.length()).trim(), token);
    }

    private static Molecule structure(String name, String smiles, Options options) throws MolFormatException {
        IAtomContainer c;
        try {
            c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        } catch (InvalidSmilesException e) {
            throw new MolFormatException("Invalid SMILES for " + name + ": " + smiles, e);
        }
        // Charge is checked first, so a charged single atom is refused as an ion, not as an
        // element.
        boolean charged = AtomContainerManipulator.getTotalFormalCharge(c) != 0;
        if (charged && !options.convertIons) {
            throw new NameFormatException.FilteredCase(name + " is an ion");
        }
        // An element is a single uncharged atom with no implicit hydrogens: "[Na]" is refused,
        // while "C" (methane) passes.
        if (!charged && c.getAtomCount() == 1 && c.getAtom(0).getImplicitHydrogenCount() == 0
                && !options.convertElements) {
            throw new NameFormatException.FilteredCase(name + " is an element");
        }
        return new Molecule(c);
    }

    /**
     * Reads a tab-separated table resource beside the given class: the first column keys the
     * others. Blank lines and lines starting with '#' are skipped.
     */
    public static Map<String, String[]> load(Class<?> owner, String resource) {
        // With duplicate keys, the later line wins.
        Map<String, String[]> table = new HashMap<>();
        try (InputStream in = owner.getResourceAsStream(resource)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, IO.UTF8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    // split drops trailing empty columns, so "word\t" gives an empty value array.
                    String[] columns = line.split("\t");
                    table.put(columns[0], Arrays.copyOfRange(columns, 1, columns.length));
                }
            }
        } catch (IOException e) {
            // Callers load from static initializers, so a read failure surfaces when their class
            // is initialised.
            throw new UncheckedIOException(e);
        }
        return table;
    }

    static Map<String, String[]> load(String resource) {
        return load(N2S.class, resource);
    }
}
