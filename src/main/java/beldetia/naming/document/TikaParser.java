package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TikaParser implements Runnable, ContentHandler {

    private static Logger logger = LoggingUtil.getLogger(TikaParser.class);

    /**
     * A reader must implement this interface to get the parsed molecules.
     */
    public static interface EventHandler {

        /**
         * A complete molecule was parsed.
         *
         * @param hit Parsed molecule.
         */
        void foundHit(Molecule hit);

        /**
         * Parsing the document is finished normally.
         */
        void endOfDocument();

        /**
         * An error occurred, parsing cannot continue.
         *
         * @param error The error.
         */
        void abort(Throwable error);

    }

    final EventHandler events;

    private final InputStream document;

    private final Metadata metadata;

    /**
     * Initialize a new instance.
     *
     * @param document Document to parse.
     * @param metadata Metadata.
     * @param events   Event handler.
     * @param options  Reader options.
     */
    public TikaParser(InputStream document, Metadata metadata, EventHandler events, D2S.Options options) {
        this.document = document;
        this.metadata = metadata;
        this.events = events;
        this.options = options;
        this.extractor = new Extractor(0, false, true, options);
        if (options.getInsideTag() != null) {
            ignoreText = true;
        }
        context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
        context.set(D2S.Options.class, options);
    }

    /**
     * Context for communication between Tika and our handlers.
     */
    private ParseContext context = new ParseContext();

    private final Extractor extractor;

    private D2S.Options options;

    private boolean ignoreText = false;

    int page = 0;

    boolean insidePage = false;

    private Locator locator;

    private ExtendedLocator extendedLocator;

    private static final Tika tika = getTika();

    static Tika getTika() {
        try {
            return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load custom tika config", e);
            return new Tika();
        }
    }


    /**
     * Parse the document and report the outcome to the event handler.
     */
    public void run() {
        try {
            parse();
            events.endOfDocument();
        } catch (Throwable t) {
            events.abort(t);
        }
    }

    private void parse() throws IOException, SAXException, TikaException {
        tika.getParser().parse(document, this, metadata, context);
    }

    private void pushHits() {
        for (Extractor.Token t : extractor.hits) {
            Extractor.Hit hit = (Extractor.Hit) t;
            pushHit(createHit(hit));
        }
        extractor.hits.clear();
    }

    private void pushHit(Molecule hit) {
        if (insidePage) {
            hit.setPropertyObject("page", page);
        }
        long bytePos = getBytePos(hit);
        if (bytePos > 0) {
            hit.setPropertyObject("byte", bytePos);
        }
        if (options.metadata) {
            storeMetadata(hit);
        }
        events.foundHit(hit);
    }

    private void add(Molecule hit, Property key, String as) {
        String value = metadata.get(key);
        if (value != null) {
            hit.setPropertyObject(as, value);
        }
    }

    private void add(Molecule hit, String key, String as) {
        String value = metadata.get(key);
        if (value != null) {
            hit.setPropertyObject(as, value);
        }
    }

    private void add(Molecule hit, String key1, String as1, String key2, String as2) {
        String value1 = metadata.get(key1);
        if (value1 != null) {
            hit.setPropertyObject(as1, value1);
        }
        String value2 = metadata.get(key2);
        if (value2 != null && !value2.equals(value1)) {
            hit.setPropertyObject(as2, value2);
        }
    }

    private long getBytePos(Molecule hit) {
        Integer charPos = (Integer) hit.properties().getObject("character");
        if (charPos != null) {
            return charPos.longValue() + Util.getProperty(hit, "text").length();
        }

        if (document instanceof PositionedInputStream) {
            PositionedInputStream sin = (PositionedInputStream) document;
            long bytePos = sin.getFilePointer();
            try {
                long maxPos = sin.length();
                if (bytePos != maxPos) {
                    return bytePos;
                }
                int numPages = getMaxPage();
                if (numPages <= 0) {
                    return bytePos;
                }
                return page * maxPos / numPages;
            } catch (IOException e) {
                return bytePos;
            }
        }

        return 0;
    }

    private int getMaxPage() {
        String value = metadata.get(Metadata.PAGE_COUNT);
        if (value == null) {
            value = metadata.get("xmpTPg:NPages");
        }
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public void setDocumentLocator(Locator locator) {
        logger.finest("Document has Locator");
        this.locator = locator;

        if (locator instanceof ExtendedLocator) {
            extendedLocator = (ExtendedLocator) locator;
        } else {
            extendedLocator = getXercesLocator(locator);
        }
    }

    private ExtendedLocator getXercesLocator(Locator locator) {
        return null;
    }

    private ExtendedLocator failedLocator(Exception e) {
        logger.log(Level.WARNING, "Failed to get Locator, character locations will not be reported", e);
        return null;
    }

    public void startDocument() throws SAXException {
        logger.fine("Starting processing document as " + metadata.get("Content-Type"));
    }

    private void storeMetadata(Molecule m) {
        add(m, "title", "title");
        add(m, "Author", "author", "Last-Author", "last author");
        add(m, Metadata.CREATION_DATE, "creation date");
    }

    public void endDocument() throws SAXException {
        processAll();
        ignoreText = true;

        if (options.metadataMol) {
            Molecule marker = new Molecule();
            marker.setComment("Metadata for the containing document");
            storeMetadata(marker);
            if (marker.properties().size() > 0) {
                pushHit(marker);
            }
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (HTMLWordReader.breaksSentences(qName) || "sdf".equals(qName)) {
            processAll();
        }
        if (isPageElement(qName, atts)) {
            page++;
            insidePage = true;
            logger.fine("Processing page " + page);
            if (page >= options.startPage && page <= options.endPage) {
                ignoreText = false;
            } else {
                ignoreText = true;
            }
        }
        if ("sdf".equals(qName)) {
            inSDF = true;
            sdfType = atts.getValue("type");
        }
        if (ignoreText && qName.equalsIgnoreCase(options.getInsideTag())) {
            ignoreText = false;
        }
    }

    private void processAll() {
        if (previousText != null) {
            extractor.putChunk(previousText, previousPos);
            previousText = null;
        }
        extractor.processAll();
        pushHits();
    }

    private boolean isPageElement(String qName, Attributes atts) {
        return "div".equals(qName) && "page".equals(atts.getValue("class"));
    }

    private void sdf(String sdf, String type) throws SAXException {
        inSDF = true;
        sdfType = type;
        characters(sdf.toCharArray(), 0, sdf.length());
        inSDF = false;
        sdfType = null;
    }


    private boolean inSDF = false;

    private String sdfType;

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("sdf".equals(qName)) {
            inSDF = false;
            sdfType = null;
        }
        if ("div".equals(qName)) {
            processAll();
            insidePage = false;
        }
        if (qName.equalsIgnoreCase(options.getInsideTag())) {
            ignoreText = true;
        }
    }

    private int charPosition = 1;

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (ignoreText) { return; }
        if (!inSDF && !options.enableText) { return; }
        String text = new String(ch, start, length);
        if (inSDF) {
            processSDF(text);
            return;
        }

        pushText(text);

        extractor.process(10);
        pushHits();
    }

    private void processSDF(String sdf) {
        ByteArrayInputStream in = new ByteArrayInputStream(sdf.getBytes(IO.UTF8));
        try {
            MolImporter imp = new MolImporter(in, "sdf", IO.UTF8.displayName());
            Molecule m;
            while ((m = imp.read()) != null) {
                m.properties().setString("type", sdfType);

                if (filterOut(m)) {
                    continue;
                }

                pushHit(m);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while importing data after OSR", e);
        }
    }

    private boolean filterOut(Molecule m) {
        double confidence = getConfidence(m);
        if (confidence < options.confidence) {
            return true;
        }
        if (options.filterOSR) {
            for (MolAtom atom : m.getAtomArray()) {
                if (atom.getAtno() == MolAtom.PSEUDO) {
                    return true;
                }
            }
        }
        return false;
    }

    private double getConfidence(Molecule m) {
        String confidenceStr = m.getProperty("Confidence_estimate");
        if (confidenceStr == null) {
            return 0.0;
        }
        m.setProperty("confidence", confidenceStr);
        m.properties().setObject("Confidence_estimate", null);
        try {
            return Double.parseDouble(confidenceStr);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private boolean isPlainText() {
        return "text/plain".equals(metadata.get("Content-Type"));
    }

    private boolean isText() {
        return extendedLocator != null || isPlainText();
    }

    private void pushText(String text) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Got text: '" + text + "' at location " + display(locator));
        }

        if (isPlainText()) {
            pushText(text, charPosition);
            charPosition += text.length();
        } else {

            // Figure out what is the starting position of this text chunk based
            // on the end position and the length.
            // This relies on the fact that the text is not normalized (and
            // therefore is contiguous).

            if (locator != null) {
                if (extendedLocator != null) {
                    extractor.putChunk(text, extendedLocator.getCharacterOffset() - text.length());
                    return;
                }

                // Xerces will report line and column as start,
                // Xml4j will report line as 0, column as end

                if (locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
                    extractor.putChunk(text, locator.getColumnNumber() - text.length());
                    return;
                }
            }
            extractor.putChunk(text);
        }
    }

    private void pushText(String text, int pos) {
        if (previousText != null) {
            text = previousText + text;
            pos -= previousText.length();
            previousText = null;
        }

        // At this point the text starts on the chunk's position.
        // We need to make sure that a word does not end in the chunk
        // and continue in the next one.
        // Any chunk that is not the last is split after the last whitespace.

        int end = text.length();
        while (end > 0 && !Extractor.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (0 < end && end < text.length()) {
            previousText = text.substring(end);
            text = text.substring(0, end);
            previousPos = pos + text.length();
        }
        extractor.putChunk(text, pos);
    }

    private String previousText = null;

    private int previousPos = -1;

    private String display(Locator locator) {
        if (locator == null) { return "<NULL>"; }
        if (extendedLocator != null) {
            return "<char=" + extendedLocator.getCharacterOffset() + ", line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
        }
        return "<line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
    }

    private Molecule createHit(Extractor.Hit hit) {
        Molecule res = hit.molecule;
        res.setProperty("text", hit.name);
        if (isText() && hit.value != null) {
            int position = (Integer) hit.value;
            int index = hit.text.indexOf(hit.name);
            if (index > 0) {
                position += index;
            }
            if (position > 0) {
                res.setPropertyObject("character", position);
            }
        }
        return res;
    }


    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    // Used for identifying and extracting structures
    private static final ClassID symyxID = new ClassID(new byte[]{-9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70}, 0);
    private static final ClassID mrvID = new ClassID(new byte[]{9, 67, -60, -23, -38, 55, -110, 72, -115, 85, 52, -107, 104, -31, 32, -118}, 0);
    private static final ClassID chemdrawID = new ClassID(new byte[]{33, 109, -70, 65, 46, -96, -50, 17, -113, -39, 0, 32, -81, -47, -14, 12}, 0);
    private static boolean dumpAll = false;

    private final EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedDocumentExtractor() {
        public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml) throws SAXException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Parsing embedded document: " + metadata);
            }
            if (stream instanceof TikaInputStream) {
                try {
                    parseTikaInputStream((TikaInputStream) stream, metadata);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Error while parsing embedded document", e);
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Error while parsing embedded document", e);
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown document: " + metadata.get("resourceName"));
                }
            }
        }

        private void parseTikaInputStream(TikaInputStream tin, Metadata metadata) throws IOException {
            Object container = tin.getOpenContainer();
            if (container == null && POIFSFileSystem.hasPOIFSHeader(tin)) {
                parseDirectory(new POIFSFileSystem(tin).getRoot());
                return;
            }
            if (container instanceof DirectoryNode) {
                parseDirectory((DirectoryNode) container);
                return;
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Non DirectoryNode container: " + container);
                }

                byte[] data = IO.readBytes(tin);
                String contentType = metadata.get("Content-Type");
                if ("image/png".equals(contentType)) {
                    parseImage(data);
                    return;
                }
                if (data.length > 7) {
                    // Don't bother to check if this is really a symyx signature, just throw it at parseSymyx
                    if (data[4] == 0x01 && data[5] == 0x03 && data[6] == 0x00 && data[7] == 0x04) {
                        parseSymyx(data);
                        return;
                    }
                }

                // Try anything else
                parseRaw(data);
            }
        }

        private void parseImage(byte[] data) throws IOException {
            if (options.enableOSRA == D2S.Options.OnOffDefault.Off
                    || !OSRA.isAvailable(options.enableOSRA == D2S.Options.OnOffDefault.On)) {
                return;
            }
            File imageFile = File.createTempFile("BeldeTia-image", ".png");
            String sdf;
            try {
                IO.writeBytes(data, imageFile);
                sdf = OSRA.process(imageFile, options.enableOSRA == D2S.Options.OnOffDefault.On);
            } finally {
                imageFile.delete();
            }
            if (sdf != null) {
                try {
                    sdf(sdf, "OSR");
                } catch (SAXException e) {
                    throw new IOException(e);
                }
            }
        }

        private void parseRaw(byte[] data) throws IOException {
            if (dumpAll) {
                debugDump(data, "raw" + data.length);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            try {
                MolImporter imp = new MolImporter(in, null);
                Molecule m = imp.read();
                if (m != null) {
                    m.setProperty("type", imp.getFormat());
                    m.setAbsStereo(true);
                    pushHit(m);
                }
            } catch (MolFormatException e) {
                // Not a known format
                logger.fine("Not a recognized format");
            }
        }

        private void parseDirectory(DirectoryNode dir) throws IOException {
            if (dir.getStorageClsid().equals(symyxID)) {
                parseSymyx(dir);
            } else if (dir.getStorageClsid().equals(mrvID)) {
                parseMrv(dir);
            } else if (dir.getStorageClsid().equals(chemdrawID)) {
                parseChemdraw(dir);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown document class: " + dir.getStorageClsid());
                }
            }
        }

        private void parseSymyx(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: Symyx (" + dir.getName() + ")");
            }

            DocumentEntry entry;
            if (dir.hasEntry("Contents")) {
                entry = (DocumentEntry) dir.getEntry("Contents");
            } else {
                entry = (DocumentEntry) dir.getEntry("\u0001Ole10Native");
            }
            byte[] data = read(entry);
            parseSymyx(data);
        }

        private void parseSymyx(byte[] data) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes for Symyx");
            }

            if (data.length < 2) {
                throw new IOException("Symyx data too short: " + data.length + " bytes");
            }
            int start;
            if (data[0] == 0 && data[1] == 0) {
                // <0><0>XX<len0><len1>YY mol file
                start = 4;
            } else {
                // <len0><len1>XX mol file
                start = 0;
            }
            if (data.length < start + 4) {
                throw new IOException("Symyx data too short: " + data.length + " bytes");
            }
            int len0 = (data[start + 0] & 0xff);
            int len1 = (data[start + 1] & 0xff);
            int len = len1 * 256 + len0;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Length= " + len);
            }
            if (len > data.length - (start + 4)) {
                throw new IOException("Symyx length " + len + " exceeds available data of " + data.length + " bytes");
            }
            byte[] mol = new byte[len];
            System.arraycopy(data, start + 4, mol, 0, len);
            if (dumpAll) {
                debugDump(mol, len + ".symyx");
            }
            Molecule m = MolImporter.importMol(mol);
            if (m != null) {
                m.setProperty("type", "symyx");
                pushHit(m);
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Could not import structure: " + new String(mol));
                }
            }
        }

        private void parseMrv(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: MRV (" + dir.getName() + ")");
            }
            DocumentEntry entry = (DocumentEntry) dir.getEntry("Contents");
            byte[] data = read(entry);
            if (dumpAll) {
                debugDump(data, dir.getName() + ".mrv.ole");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }

            if (data.length < 6) {
                throw new IOException("MRV data too short: " + data.length + " bytes");
            }
            int len0 = (data[4] & 0xff);
            int len1 = (data[5] & 0xff);
            int len = len1 * 256 + len0;
            int start = 6;

            if (len == 0xffff) {
                // <0><0><type><xx><ff><ff><len0><len1><len2><len3>
                start = 10;
                if (data.length < 10) {
                    throw new IOException("MRV data too short: " + data.length + " bytes");
                }
                len0 = (data[6] & 0xff);
                len1 = (data[7] & 0xff);
                int len2 = (data[8] & 0xff);
                int len3 = (data[9] & 0xff);
                len = len2 * 65536 + len1 * 256 + len0;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ",len2=" + len2 + ",len3=" + len3 + ")");
                }
            } else {
                // <xx><xx><xx><xx><len0><len1>
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ")");
                }
            }
            if (len > (data.length - start + 1) / 2) {
                throw new IOException("MRV length " + len + " exceeds available data of " + data.length + " bytes");
            }
            byte[] mrv = new byte[len];
            for (int i = 0; i < len; i++) {
                mrv[i] = data[start + (i * 2)];
            }
            if (dumpAll) {
                debugDump(mrv, dir.getName() + ".mrv");
            }
            Molecule m = MolImporter.importMol(mrv, "mrv", null);
            m.setProperty("type", "mrv");
            pushHit(m);
        }

        private void parseChemdraw(DirectoryNode dir) throws IOException {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Found embedded document: ChemDraw (" + dir.getName() + ")");
            }
            DocumentEntry entry = (DocumentEntry) dir.getEntry("CONTENTS");
            byte[] data = read(entry);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Read " + data.length + " bytes");
            }
            if (dumpAll) {
                debugDump(data, dir.getName() + ".cdx");
            }
            Molecule m = MolImporter.importMol(data, "cdx", null);
            m.setProperty("type", "cdx");
            m.setAbsStereo(true);
            pushHit(m);
        }

        private byte[] read(DocumentEntry entry) throws IOException {
            DocumentInputStream in = new DocumentInputStream(entry);
            return IO.readBytes(in);
        }

        private void debugDump(byte[] data, String name) throws IOException {
            File f = new File("/tmp/" + name);
            OutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
        }

        public boolean shouldParseEmbedded(Metadata metadata) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Embedded document: " + metadata);
            }
            return true;
        }
    };

}
