/*
 * Lets Tika's Word extraction continue when one embedded office document fails, by logging the
 * failure as a warning. The parse override only delegates to the superclass.
 */
package beldetia.naming.document;

import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.WordExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Patched version of {@link WordExtractor}.
 * 
 * Failures while handling embedded office documents are logged
 * instead of being propagated.
 */
public class SafeWordExtractor extends WordExtractor {
  private static Logger logger = LoggingUtil.getLogger(SafeWordExtractor.class); 

  public SafeWordExtractor(ParseContext context) {
    super(context);
  }
  
  /**
   * Catches the three checked exceptions and any RuntimeException from the superclass and passes
   * each to failed, so the enclosing document is still parsed. Errors are not caught and still
   * propagate.
   */
  @Override
  protected void handleEmbeddedOfficeDoc(DirectoryEntry dir, XHTMLContentHandler xhtml) {
    try {
      super.handleEmbeddedOfficeDoc(dir, xhtml);
    } catch (IOException e) {
      failed(e);
    } catch (SAXException e) {
      failed(e);
    } catch (TikaException e) {
      failed(e);
    } catch (RuntimeException e) {
      failed(e);
    }
  }

  @Override
  protected void parse(
        DirectoryNode filesystem, XHTMLContentHandler xhtml)
        throws IOException, SAXException, TikaException {
    super.parse(filesystem, xhtml);
  }

  /**
   * Logs at WARNING with the exception attached, so the stack trace reaches the log.
   */
  private void failed(Exception e) {
    logger.log(Level.WARNING, "Exception while handling embedded document", e);
  }
    
  
}
