package beldetia.naming.document;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class D2S implements Iterator<Molecule>, TikaParser.EventHandler{

    private Thread thread;
    
    public static class Options {
        public enum OnOffDefault  { On, Off, Default }
        private boolean enableCAS = false;
        public boolean enableSmiles = true;
        public boolean enableInChI = true;
        /**
         * Handling of common names 'OSR-naming'.
         */
        public OnOffDefault enableOSRA = OnOffDefault.Default;

        /**
         * Detect molecules in the text.
         */
        public boolean enableText = true;
        /**
         * Allows naming systems to use the provided naming acronyms (e.g.: BTB, DMF, MIBK, etc). Off by default.
         */
        public boolean enableAcronyms = false;
        public double confidence = .3;
        public boolean filterOSR = true;
        /**
         * The extreme defaults leave the page range unbounded at both ends.
         */
        public int startPage = Integer.MIN_VALUE, endPage = Integer.MAX_VALUE;
        public boolean metadata = false;
        public boolean metadataMol = false;
        public beldetia.naming.n2s.Options n2sOptions = new beldetia.naming.n2s.Options(null, false, true, false, true, 5, false, false, true);
        private String insideTag = null;

        /**
         * Enables the inference of CAS numbers. By default this feature is turned off.
         * @param enable set <code>true</code> for activating CAS number inference, <code>false</code> otherwise.
         * @return the current options object with the enable CAS setting set based on <code>enable</code>.
         */
        public Options enableCAS(boolean enable) {
            enableCAS = enable;
            return this;
        }

        /**
         * True in case CAS number is enabled.
         *
         * @return true if inference of CAS number is turned on
         */
        public boolean isCASEnabled() {
            return enableCAS;
        }
        
        public void insideTag(String tag) {
            insideTag = tag;
        }
        
        /**
         * Returns the tag name set by <code>insideTag</code>.
         */
        public String getInsideTag() {
            return insideTag;
        }

        /**
         * Sets the start page of the document scanning. If this is not set then scanning starts from the beginning
         * of the document.
         * @param startPage the first page of document to be scanned
         */
        public void setStartPage(int startPage) {
            this.startPage = startPage;
        }

        /**
         * Sets the page until the document scanning. If this is not set then scanning ends on the end of the
         * document.
         * @param endPage the end page of the scanning
         */
        public void setEndPage(int endPage) {
            this.endPage = endPage;
        }
    }

    public D2S(InputStream document) {
        this(document, new Options());
    }

    public D2S(InputStream document, Options options) {
        this(document, new Metadata(), options);
    }

    public D2S(String text) {
        this(text, new Options());
    }

    public D2S(String text, Options options) {
        // Text is encoded as UTF-8 and the metadata declares that encoding, so the parser decodes
        // the bytes the same way.
        this(new ByteArrayInputStream(text.getBytes(IO.UTF8)), utf8(new Metadata()), options);
    }

    private static Metadata utf8(Metadata metadata) {
        metadata.set("Content-Encoding", IO.UTF8.name());
        return metadata;
    }

    private D2S(InputStream document, Metadata metadata, Options options) {
        // Only a MolInputStream carries a path and encoding; both are passed to the parser as
        // metadata when present.
        if (document instanceof MolInputStream) {
            MolInputStream mis = (MolInputStream)document;
            String path = mis.getPath();
            if (path != null)
                metadata.add("resourceName", path);
            if (mis.getEncoding() != null)
                metadata.add("Content-Encoding", mis.getEncoding().name());
        }
        // Parsing runs on its own thread and hands hits back through this object, so construction
        // returns before the document has been read.
        thread = new Thread(new TikaParser(document, metadata, this, options));
        thread.start();
        // Runs after the parser thread has started, so a failing check throws here while that
        // thread keeps running.
        LicenseHandler.getInstance().checkLicense("Document to Structure");
    }

    private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
    private Molecule next; // next to be returned by next()

    @Override
    public void foundHit(Molecule m) {
        try {
            // Blocks while the bounded queue of 100 is full, so the parsing thread waits for the
            // consumer instead of buffering the whole document. An interrupt during the wait is
            // rethrown unchecked, because the handler callback declares no checked exception.
            hits.put(m);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sentinel compared by identity to mark the end of the stream; it is never returned to the
     * caller. Using a private instance keeps a real hit from ever matching it.
     */
    private static final Molecule endOfDocument = new Molecule();
    private Throwable abortionCause; // non-null in case parsing failed

    @Override
    public void endOfDocument() {
        foundHit(endOfDocument);
    }

    @Override
    public void abort(Throwable t) {
        // Set before the sentinel is queued, so a consumer that takes the sentinel sees the cause
        // after take returns, since the queue's put and take order the two threads.
        abortionCause = t;
        endOfDocument();
    }

    public boolean hasNext() {
        // Once the sentinel is held in next it stays there, so repeated calls return false without
        // blocking on an empty queue.
        if (next == endOfDocument) return false;
        // A hit fetched by an earlier call is kept until next() clears it, so hasNext can be
        // called any number of times without consuming anything.
        if (next != null) return true;
        try {
            next = hits.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A failure is reported only once the consumer reaches the sentinel, so hits queued before
        // the abort are still returned first.
        if (next == endOfDocument && abortionCause != null) {
            throw new RuntimeException("Document parsing failed", abortionCause);
        }
        return next != endOfDocument;
    }

    @Override
    public Molecule next() {
        if (hasNext()) {
            Molecule res = next;
            // Clearing next lets the following hasNext take a new hit from the queue.
            next = null;
            return res;
        }
        else throw new NoSuchElementException();
    }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }

    public static void main(String[] args) throws FileNotFoundException {
        InputStream in = new FileInputStream(args[0]);
        D2S d2s = new D2S(in);
        while (d2s.hasNext()) {
            System.out.print(d2s.next().toFormat("cxsmiles:T*"));
        }
        System.out.println("THE END");
    }

    private static final Logger log = LoggingUtil.getLogger(D2S.class);

}
