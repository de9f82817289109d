/*
 * Runs the installed tesseract executable as a separate process to OCR PNG and TIFF files, the
 * images in PDF pages, and in-memory images, always with English. For each image, processImage
 * builds the command line and points TESSDATA_PREFIX at the installed data directory. It drains
 * the process's merged output on a StreamGobbler thread, waits for the exit code, and on success
 * reads the text file tesseract wrote. PDFs are loaded with PDFBox, and each page image goes
 * through process(BufferedImage), which first writes it to a temporary file. The executable's path
 * is looked up once and cached in a field.
 */
package beldetia.naming.document;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstalledComponent;
import beldetia.util.LoggingUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class TesseractProcessOCR implements OCR {

  /**
   * The same version string is used to look up both the executable and the data component.
   */
  private static final String version = "3.01";
  private static final InstalledComponent installedExec =
        InstalledComponent.get("tesseract", version, true);
  private static final InstalledComponent installedData =
        InstalledComponent.get("tesseract-data", version, false);

  /**
   * OCR is available only when both components resolve to a non-null directory. An IOException
   * during lookup is logged and counts as unavailable.
   */
  @Override
  public boolean isAvailable() {
    try {
      return installedExec.getInstalledDir() != null && installedData.getInstalledDir() != null;
    } catch (IOException e) {
      logger.log(Level.WARNING, "Tesseract could not be installed, OCR is disabled", e);
      return false;
    }
  }

  /**
   * Dispatches on the lowercased file name, so "Scan.TIFF" becomes "scan.tiff" and goes to
   * processImage. Other suffixes, including ".tif" and ".jpg", return null rather than throwing.
   */
  @Override
  public String process(File document) throws IOException {
    String name = document.getName().toLowerCase();
    if (name.endsWith(".png") || name.endsWith(".tiff")) {
    	return processImage(document, "eng");
    } else if (name.endsWith(".pdf")) {
    	return processPDF(document, "eng");
    }
    return null;
  }
  
  /**
   * Each image's text is appended with no separator between images, and a page without images adds
   * nothing. The finally closes the document even when OCR of an image throws.
   */
  private String processPDF(File documentFile, String lang) throws IOException {
	  StringBuilder completeText = new StringBuilder();
	  PDDocument doc = PDDocument.load(documentFile);
	  try {
		  PDDocumentCatalog catalog = doc.getDocumentCatalog();
		  List<PDPage> pages = catalog.getAllPages();
		  for (PDPage page : pages) {
			  PDResources resources = page.findResources();
			  Map<COSName, PDXObjectImage> images = resources.getImages();
			  for (PDXObjectImage image : images.values()) {
				  String ocredText = process(image.getRGBImage());
				  completeText.append(ocredText);
			  }
			  
		  }
	  } finally {
		  doc.close();
	  }
	  return completeText.toString();
  }

  private final String LANG_OPTION = "-l";
  private final String PSM_OPTION = "-psm";
  /**
   * Appended after every line read from the output file, whatever the platform's separator.
   */
  private final String EOL = "\n";
  
  /**
   * Filled on the first getExecutable call and reused afterwards.
   */
  private File tessExecutable;
  
  /**
   * tesseract is given the temp path without this extension, and it writes its text to that base
   * name plus ".txt".
   */
  static final String OUTPUT_FILE_NAME = "TessOutput";
  static final String FILE_EXTENSION = ".txt";

  /** Value passed to the OCR engine with the -psm option.*/
  private String psm = "3";
  
  
  /**
   * Resolves "tesseract." plus the architecture ID inside the install directory, for example
   * "tesseract.linux-x64" on 64-bit Linux. It sets the execute permission if it is missing.
   */
  private File getExecutable() throws IOException {
    if (tessExecutable == null) {
      File installDir = installedExec.getInstalledDir();
      tessExecutable = new File(installDir, "tesseract." + getArchitectureID(false));
      logger.log(Level.FINE, "Tesseract executable: " + tessExecutable);
      if (!tessExecutable.canExecute()) {
        tessExecutable.setExecutable(true);
      }
    }
    return tessExecutable;
  }
  
  /**
   * bits comes from sun.arch.data.model, for example "64". The jar flag only matters on Windows,
   * where it selects "windows" or "win.exe". Any OS other than Linux or Windows yields "unknown".
   */
  private static String getArchitectureID(boolean jar) {
    String bits = System.getProperty("sun.arch.data.model");
    if (Environment.LINUX) {
      return "linux-x" + bits;
    } else if (Environment.MSWINDOWS) {
      if (jar) {
        return "windows";
      } else {
        return "win.exe";
      }
    } else {
      return "unknown";
    }
  }

  /**
   * Returns null both when the lookup throws and when no directory is installed, logging a warning
   * in each case.
   */
  private File getTessDir() {
    File res;
    try {
      res = installedData.getInstalledDir();
    } catch (IOException e) {
      e.printStackTrace();
      logger.log(Level.WARNING, "OCR engine data not found", e);
      return null;
    }
    if (res == null) {
      logger.log(Level.WARNING, "OCR engine data not found");
      return null;
    }
    return res;
  }  
  
    private String processImage(File imageFile, String lang) throws IOException {
      
      File tempTessOutputFile = File.createTempFile(
          OUTPUT_FILE_NAME, FILE_EXTENSION);

      // Strips ".txt" so tesseract's own suffix lands on the temp file, for example
      // "/tmp/TessOutput123.txt" becomes "/tmp/TessOutput123".
      String outputFileName = 
          tempTessOutputFile.getPath().substring(0, 
              tempTessOutputFile.getPath().length() - FILE_EXTENSION.length());
      
      List<String> cmd = new ArrayList<String>();
      cmd.add(getExecutable().getPath());
      // Argument order is executable, image, output base, -l, language, -psm, mode. Slot 1 is
      // filled with the image path below.
      cmd.add("");//placeholder for image name
      cmd.add(outputFileName);
      cmd.add(LANG_OPTION);
      cmd.add(lang);
      cmd.add(PSM_OPTION);
      cmd.add(psm);

      ProcessBuilder pb = new ProcessBuilder();
      // stderr is merged into stdout so that the one gobbler thread drains both streams.
      pb.redirectErrorStream(true);
      // The separator is appended so the prefix ends with a path separator.
      pb.environment().put("TESSDATA_PREFIX", getTessDir().getPath() + File.separatorChar);//TODO check for TESSDATA environment variable

      StringBuilder result = new StringBuilder();
      
      cmd.set(1, imageFile.getPath()); //set image path

      if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, cmd.toString());
      // run the OCR process.
      pb.command(cmd);
      Process process = pb.start();

      // The gobbler starts before waitFor so the output is read while the process runs.
      StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());
      outputGobbler.start();
      
      try {
        // wait until the ocr process exits.
        int exitValue = process.waitFor();
        if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "Exit value = " + exitValue);

        // On exit code 0, reads the UTF-8 output file line by line, ending each line with EOL,
        // then deletes the file. The gobbler is not joined on this path.
        if (exitValue == 0) {
          BufferedReader in = new BufferedReader(
                      new InputStreamReader(
                          new FileInputStream(tempTessOutputFile), "UTF-8"));
          String line;
          while ((line = in.readLine()) != null) {
            result.append(line).append(EOL);
          }
          in.close();
          tempTessOutputFile.delete();
          
          return result.toString();
        }
        else {
          tempTessOutputFile.delete();
          
          // Joining first guarantees that the gobbler has collected all output before it becomes
          // the message. Blank output is replaced by a generic text.
          outputGobbler.join();
          String msg = outputGobbler.getMessage();
          if (msg.trim().length() == 0) {
            msg = "Errors occurred.";
          }
          throw new RuntimeException(msg);
        }
      } catch (InterruptedException e) {
        // Interruption while waiting is rethrown as an unchecked exception.
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes the image to a temporary file through PDF2XHTML.writeTemp and OCRs it in English. The
     * finally deletes that file even when OCR fails.
     */
    @Override
    public String process(BufferedImage image) throws IOException {
      File imageFile = PDF2XHTML.writeTemp(image);
      try {
        return processImage(imageFile, "eng");
      } finally {
        imageFile.delete();
      }
    }
    
    /**
     * Reads the process's merged output until end of stream, logging each line at FINEST and
     * keeping it with a trailing newline. getMessage gives complete output only after the thread
     * has been joined.
     */
    class StreamGobbler extends Thread {
      
        InputStream is;
        
        StringBuilder outputMessage = new StringBuilder();
        
        StreamGobbler(InputStream is) {
            this.is = is;
        }
        
        String getMessage() {
          return outputMessage.toString();
        }
        
        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while((line = br.readLine()) != null) {
                  if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, line);
                  outputMessage.append(line).append("\n");
                }
                } catch (IOException ioe) {
                  logger.log(Level.WARNING, "Exception while reading tesseract output", ioe);
                }
        }
    }
    
    
    /**
     * Shared by the outer class and the gobbler thread.
     */
    static final Logger logger = LoggingUtil.getLogger(TesseractProcessOCR.class);
}
