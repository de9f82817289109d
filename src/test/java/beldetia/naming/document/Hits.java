/*
 * Feeds document bytes through TikaParser and collects each hit its handler reports, then turns
 * hits into strings that can be compared. The handler only gathers: hits go into one list and
 * aborts into another. The first abort is rethrown as an AssertionError once run returns, so a
 * parse failure fails the test and does not just give fewer hits. hit builds expected strings in
 * the form show produces.
 */
package beldetia.naming.document;

import beldetia.Structures;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;

/**
 * Runs TikaParser with an EventHandler, as D2S joins them, on a document without a name.
 */
final class Hits {

    private Hits() {
    }

    static List<Molecule> of(byte[] document, D2S.Options options) {
        List<Molecule> hits = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        new TikaParser(new ByteArrayInputStream(document), new Metadata(), new TikaParser.EventHandler() {
            public void foundHit(Molecule hit) {
                hits.add(hit);
            }

            public void endOfDocument() {
            }

            public void abort(Throwable error) {
                failures.add(error);
            }
        }, options).run();
        if (!failures.isEmpty()) {
            // An AssertionError built from a Throwable takes it as its cause, so the parser's
            // stack trace stays in the report.
            throw new AssertionError(failures.get(0));
        }
        return hits;
    }

    /** Each hit: its SMILES (see {@link Structures#smiles}), then the values of the properties. */
    static List<String> show(List<Molecule> hits, String... keys) throws Exception {
        List<String> shown = new ArrayList<>();
        for (Molecule m : hits) {
            // A hit with no atoms, such as metadata alone, shows an empty SMILES, so its entry
            // starts with the space before the first value, as in " Solvents A. Chemist".
            StringBuilder sb = new StringBuilder(m.getAtomCount() == 0 ? "" : Structures.smiles(m.toFormat("smiles")));
            for (String key : keys) {
                // A missing property is appended as "null", which is why tests expect the literal
                // text "null".
                sb.append(' ').append(m.getProperty(key));
            }
            shown.add(sb.toString());
        }
        return shown;
    }

    static List<String> show(String text, D2S.Options options, String... keys) throws Exception {
        return show(of(text.getBytes(IO.UTF8), options), keys);
    }

    /** The SMILES and the properties as show gives them. */
    static String hit(String smiles, Object... values) throws Exception {
        StringBuilder sb = new StringBuilder(Structures.smiles(smiles));
        for (Object value : values) {
            sb.append(' ').append(value);
        }
        return sb.toString();
    }
}
