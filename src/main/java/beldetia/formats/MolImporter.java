/*
 * Turns a byte stream into molecules one at a time. The constructor reads all the bytes, settles
 * the format (given, or detected from the content), turns cdx data into molfile text through
 * Indigo, and splits the text into records by format. read() then parses records lazily, queues
 * the containers each record yields in pending, and wraps each one in a Molecule with its SD
 * fields copied. The static importMol helpers build an importer and return only its first
 * molecule, wrapping any other IOException as MolFormatException.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.CMLReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoObject;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * Reads molecules from a stream. Formats: <code>sdf</code> and <code>mol</code> (SD fields
 * become properties), <code>smiles</code> and <code>inchi</code> (one per line), <code>mrv</code>
 * and <code>cdx</code>. Without a format it is detected from the content.
 */
public class MolImporter {

    /**
     * One shared builder for every parser and reader, so all containers come from the same object
     * family.
     */
    private static final IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();

    private final String format;

    /**
     * Records not yet parsed; they are consumed in order by read() and can't be rewound.
     */
    private final Iterator<String> records;

    /**
     * Containers already parsed but not yet returned; an mrv record can yield several, so they
     * wait here between calls.
     */
    private final Deque<IAtomContainer> pending = new ArrayDeque<>();

    public MolImporter(InputStream in, String format) throws IOException {
        this(in, format, null);
    }

    /**
     * @param format   the format, or null to detect it
     * @param encoding the text encoding, or null for UTF-8
     */
    public MolImporter(InputStream in, String format, String encoding) throws IOException {
        byte[] data = IO.readBytes(in);
        // A given format is lower-cased; an unknown one passes here but makes split throw before
        // the constructor returns.
        this.format = format != null ? format.toLowerCase() : detect(data);
        Charset charset = encoding != null ? Charset.forName(encoding) : IO.UTF8;
        // cdx bytes are binary, so the charset is ignored and Indigo's molfile text is used; every
        // other format is decoded with the charset.
        String text = this.format.equals("cdx") ? cdxToMolfile(data) : new String(data, charset);
        records = split(text).iterator();
    }

    public String getFormat() {
        return format;
    }

    /**
     * The next molecule, or null at the end.
     *
     * @throws MolFormatException when the next record is not valid in the format
     */
    public Molecule read() throws MolFormatException {
        // Loops because a record can be blank or yield no containers; it stops only when a
        // container is queued or the records run out.
        while (pending.isEmpty()) {
            if (!records.hasNext()) {
                return null;
            }
            String record = records.next();
            // Blank records come from empty SMILES lines or from the text after the last $$$$,
            // which is often only a newline.
            if (!record.isBlank()) {
                pending.addAll(parse(record));
            }
        }
        IAtomContainer container = pending.poll();
        Molecule m = new Molecule(container);
        // SD fields are stored under their own names; CDK's own keys begin with "cdk:".
        for (Map.Entry<Object, Object> e : container.getProperties().entrySet()) {
            // Keys that are not strings are skipped as well as the "cdk:" ones.
            if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:")) {
                m.setPropertyObject((String) e.getKey(), e.getValue());
            }
        }
        return m;
    }

    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(data, null, null);
    }

    /**
     * Only the first molecule is returned; any later records are never parsed.
     */
    public static Molecule importMol(byte[] data, String format, String encoding) throws MolFormatException {
        try {
            return new MolImporter(new ByteArrayInputStream(data), format, encoding).read();
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    public static Molecule importMol(String text, String format) throws MolFormatException {
        // The text is encoded and then decoded with the same UTF-8 charset, so it comes back
        // unchanged.
        return importMol(text.getBytes(IO.UTF8), format, IO.UTF8.name());
    }

    private static String detect(byte[] data) throws MolFormatException {
        // The head is decoded as ISO-8859-1, so each byte becomes one char whatever the real
        // encoding, and only the first 4096 bytes are checked.
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
        if (head.startsWith("VjCD0100")) {
            return "cdx";
        }
        if (head.contains("<cml") || head.contains("<MDocument")) {
            return "mrv";
        }
        if (head.contains("V2000") || head.contains("V3000")) {
            // The whole input, not just the head, is searched for $$$$, so a separator late in a
            // long file still selects sdf.
            return new String(data, StandardCharsets.ISO_8859_1).contains("$$$$") ? "sdf" : "mol";
        }
        if (head.startsWith("InChI=")) {
            return "inchi";
        }
        // A NUL byte in the head marks binary data; any other text that matches no earlier rule is
        // tried as SMILES.
        if (head.indexOf('\0') >= 0) {
            throw new MolFormatException("Unrecognized binary data");
        }
        return "smiles";
    }

    private List<String> split(String text) throws MolFormatException {
        switch (format) {
        case "sdf":
        case "mol":
        case "cdx":
            // Each line starting with $$$$ is removed with the rest of that line, and the file is
            // split there. For example, "A\n$$$$\nB\n$$$$\n" gives "A\n" and "B\n", and the
            // trailing empty string is dropped by split.
            return Arrays.asList(text.split("(?m)^\\$\\$\\$\\$[^\\n]*\\n?"));
        case "smiles":
        case "inchi":
            return Arrays.asList(text.split("\\r?\\n"));
        case "mrv":
            return List.of(text);
        default:
            throw new MolFormatException("Unsupported format: " + format);
        }
    }

    private List<IAtomContainer> parse(String record) throws MolFormatException {
        try {
            switch (format) {
            case "sdf":
            case "mol":
            case "cdx":
                // The version is checked for each record, so one SD file can mix V2000 and V3000
                // molecules.
                if (record.contains("V3000")) {
                    return List.of(new MDLV3000Reader(new StringReader(record)).read(builder.newAtomContainer()));
                }
                return List.of(new MDLV2000Reader(new StringReader(record)).read(builder.newAtomContainer()));
            case "smiles":
                return List.of(new SmilesParser(builder).parseSmiles(record.trim()));
            case "inchi":
                InChIToStructure structure = InChIGeneratorFactory.getInstance()
                        .getInChIToStructure(record.trim(), builder);
                // A result with no atoms also counts as a failure, even when the status is not
                // ERROR.
                if (structure.getStatus() == InchiStatus.ERROR || structure.getAtomContainer().isEmpty()) {
                    throw new MolFormatException("Invalid InChI: " + record.trim() + " " + structure.getMessage());
                }
                return List.of(structure.getAtomContainer());
            default: // mrv: CML in ChemAxon's namespace
                // Rewrites the ChemAxon namespace to the CML schema URI so the CML reader reads
                // the MRV elements as CML.
                String cml = record.replace("\"http://www.chemaxon.com\"", "\"http://www.xml-cml.org/schema\"");
                IChemFile file = new CMLReader(new ByteArrayInputStream(cml.getBytes(IO.UTF8)))
                        .read(builder.newInstance(IChemFile.class));
                List<IAtomContainer> molecules = ChemFileManipulator.getAllAtomContainers(file);
                for (IAtomContainer m : molecules) {
                    // Atom types must be set before implicit hydrogens can be added, so the order
                    // of these two calls matters.
                    AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(m);
                    CDKHydrogenAdder.getInstance(builder).addImplicitHydrogens(m);
                }
                return molecules;
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (CDKException | RuntimeException e) {
            throw new MolFormatException("Invalid " + format + " record: " + e.getMessage(), e);
        }
    }

    private static String cdxToMolfile(byte[] data) throws MolFormatException {
        try {
            IndigoObject m = new Indigo().loadMoleculeFromBuffer(data);
            m.dearomatize(); // aromatic bonds would leave CDK's hydrogen counts undefined
            return m.molfile();
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid cdx data: " + e.getMessage(), e);
        }
    }
}
