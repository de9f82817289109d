/*
 * Tests structure recognition in pictures and text OCR on images. A CDK drawing of a structure is
 * placed in a .docx and run through Hits, to check the OSR hit type, the confidence threshold,
 * switching OSRA off and the filtering of structures with pseudo atoms. The OCR test writes words
 * into PNG, TIFF, GIF and an image-only PDF. It runs TesseractProcessOCR first with the install
 * root property cleared and then with it set to "stubs".
 */
package beldetia.naming.document;

import static beldetia.Structures.ASPIRIN;
import static beldetia.naming.document.Hits.hit;
import static beldetia.naming.document.Hits.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.InstalledComponent;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class ImagesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A .docx holding a drawing of the structure as a PNG picture. */
    private static byte[] docxWithDrawing(String smiles) throws Exception {
        // The drawing is 400 by 300 pixels with a 20 pixel margin, so the structure stays clear of
        // the picture's edges.
        BufferedImage image = new DepictionGenerator().withSize(400, 300).withMargin(20)
                .depict(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles)).toImg();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        XWPFDocument doc = new XWPFDocument();
        // The paragraph holds no chemical name, so the one expected hit can only come from the
        // picture.
        doc.createParagraph().createRun().setText("A figure.");
        doc.addPictureData(png.toByteArray(), XWPFDocument.PICTURE_TYPE_PNG);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    @Test
    public void structureImage() throws Exception {
        byte[] docx = docxWithDrawing(ASPIRIN);
        D2S.Options options = new D2S.Options();
        List<Molecule> hits = Hits.of(docx, options);
        assertEquals(List.of(hit(ASPIRIN, "OSR")), show(hits, "type"));
        // The threshold is raised just past the hit's own confidence, say 0.85 to 0.86, and the
        // same document must then give no hits.
        options.confidence = Double.parseDouble(hits.get(0).getProperty("confidence")) + 0.01;
        assertEquals(List.of(), Hits.of(docx, options));
        // The threshold goes back to 0, so the next empty result can only come from switching OSRA
        // off.
        options.confidence = 0;
        options.enableOSRA = D2S.Options.OnOffDefault.Off;
        assertEquals(List.of(), Hits.of(docx, options));
    }

    @Test
    public void pseudoAtomsFiltered() throws Exception {
        // osra reads the label R as a pseudo atom.
        byte[] docx = docxWithDrawing("CC(=O)Oc1ccccc1C(=O)[R]");
        D2S.Options options = new D2S.Options();
        // With default options the only structure read has a pseudo atom, so it is filtered out;
        // with filterOSR false the same drawing gives exactly one hit.
        assertEquals(List.of(), Hits.of(docx, options));
        options.filterOSR = false;
        assertEquals(1, Hits.of(docx, options).size());
    }

    @Test
    public void tesseractReadsImagesAndPdf() throws Exception {
        BufferedImage image = new BufferedImage(600, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 100);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("ethanol and toluene", 20, 65);
        g.dispose();
        // The GIF is written to check that process gives null for it, while the PNG, TIFF and PDF
        // must all be read.
        File png = folder.newFile("words.png"), tiff = folder.newFile("words.tiff"), gif = folder.newFile("words.gif");
        ImageIO.write(image, "png", png);
        ImageIO.write(image, "tiff", tiff);
        ImageIO.write(image, "gif", gif);
        File pdf = folder.newFile("words.pdf");
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        // The PDF page holds only a JPEG of the words and no text, so the words can come back only
        // by OCR.
        PDJpeg picture = new PDJpeg(doc, image);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.drawImage(picture, 50, 500);
        content.close();
        doc.save(pdf.getPath());
        doc.close();

        OCR ocr = new TesseractProcessOCR();
        System.clearProperty(InstalledComponent.ROOT_PROPERTY);
        // With no root property set, the OCR must report itself unavailable.
        assertFalse(ocr.isAvailable());
        System.setProperty(InstalledComponent.ROOT_PROPERTY, "stubs");
        try {
            assertTrue(ocr.isAvailable());
            for (File file : new File[] {png, tiff, pdf}) {
                // trim drops the whitespace around the OCR output; the file name is the assertion
                // message, so a failure shows which format went wrong.
                assertEquals(file.getName(), "ethanol and toluene", ocr.process(file).trim());
            }
            assertEquals("ethanol and toluene", ocr.process(image).trim());
            assertNull(ocr.process(gif));
        } finally {
            System.clearProperty(InstalledComponent.ROOT_PROPERTY);
        }
    }
}
