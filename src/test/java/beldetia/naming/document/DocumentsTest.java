package beldetia.naming.document;

import static beldetia.Structures.ASPIRIN;
import static beldetia.naming.document.Hits.hit;
import static beldetia.naming.document.Hits.show;
import static org.junit.Assert.assertEquals;

import beldetia.Structures;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Test;

public class DocumentsTest {

    private static final ClassID symyxID = new ClassID(new byte[] {-9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70}, 0);
    private static final ClassID mrvID = new ClassID(new byte[] {9, 67, -60, -23, -38, 55, -110, 72, -115, 85, 52, -107, 104, -31, 32, -118}, 0);
    private static final ClassID chemdrawID = new ClassID(new byte[] {33, 109, -70, 65, 46, -96, -50, 17, -113, -39, 0, 32, -81, -47, -14, 12}, 0);

    @Test
    public void plainTextOffsetsAcrossChunks() throws Exception {
        // Tika hands the text on in chunks of 4096 characters: "benzoic" spans the first end.
        String text = "word ".repeat(818) + "x benzoic acid and ethanol";
        assertEquals(List.of(hit("OC(=O)c1ccccc1", "benzoic acid", 4093), hit("CCO", "ethanol", 4110)),
                show(text, new D2S.Options(), "text", "character"));
    }

    @Test
    public void xmlOffsetsCountMarkup() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<doc><p a=\"x\">The <b>ethanol</b></p></doc>\n";
        assertEquals(List.of(hit("CCO", "ethanol", 44)), show(xml, new D2S.Options(), "text", "character"));
    }

    @Test
    public void htmlBlocksAndInsideTag() throws Exception {
        String html = "<html><body><p>benzoic</p><p>acid</p><p>ethanol</p><table><tr><td>methanol</td></tr></table></body></html>";
        D2S.Options options = new D2S.Options();
        assertEquals(List.of(hit("CCO", "ethanol"), hit("CO", "methanol")), show(html, options, "text"));
        options.insideTag("td");
        assertEquals(List.of(hit("CO", "methanol")), show(html, options, "text"));
    }

    private static byte[] pdf(String... pages) throws Exception {
        PDDocument doc = new PDDocument();
        for (String text : pages) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.moveTextPositionByAmount(72, 700);
            content.drawString(text);
            content.endText();
            content.close();
        }
        doc.getDocumentInformation().setTitle("Solvents");
        doc.getDocumentInformation().setAuthor("A. Chemist");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    @Test
    public void pdfPagesAndMetadata() throws Exception {
        byte[] pdf = pdf("Page one has ethanol.", "Page two has aspirin.", "Page three has toluene.");
        D2S.Options options = new D2S.Options();
        String ethanol = hit("CCO", "ethanol", 1), aspirin = hit(ASPIRIN, "aspirin", 2), toluene = hit("Cc1ccccc1", "toluene", 3);
        assertEquals(List.of(ethanol, aspirin, toluene), show(Hits.of(pdf, options), "text", "page"));
        options.setStartPage(2);
        assertEquals(List.of(aspirin, toluene), show(Hits.of(pdf, options), "text", "page"));
        options.setEndPage(2);
        assertEquals(List.of(aspirin), show(Hits.of(pdf, options), "text", "page"));
        options.metadata = true;
        options.metadataMol = true;
        assertEquals(List.of(hit(ASPIRIN, "Solvents", "A. Chemist"), " Solvents A. Chemist"),
                show(Hits.of(pdf, options), "title", "author"));
    }

    private static byte[] doc(Object... objects) throws Exception {
        POIFSFileSystem fs = new POIFSFileSystem(DocumentsTest.class.getResourceAsStream("base.doc"));
        DirectoryEntry pool = fs.getRoot().createDirectory("ObjectPool");
        for (int i = 0; i < objects.length; i += 3) {
            DirectoryEntry object = pool.createDirectory("_" + i);
            object.setStorageClsid((ClassID) objects[i]);
            object.createDocument((String) objects[i + 1], new ByteArrayInputStream((byte[]) objects[i + 2]));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        return out.toByteArray();
    }

    /** The data behind a header of the given size whose bytes at 'at' hold the data's length. */
    private static byte[] withLength(byte[] data, int header, int at, int length) {
        byte[] res = new byte[header + data.length];
        res[at] = (byte) length;
        res[at + 1] = (byte) (length >> 8);
        System.arraycopy(data, 0, res, header, data.length);
        return res;
    }

    @Test
    public void wordBodyAndFailingObject() throws Exception {
        // A truncated Ole10Native object makes Tika's embedded-object code throw.
        byte[] doc = doc(new ClassID(), "\u0001Ole10Native", new byte[8], chemdrawID, "CONTENTS", Structures.cdx("CCO"));
        assertEquals(List.of(hit("CCO", "cdx", "null"), hit("CCO", "null", "ethanol")), show(Hits.of(doc, new D2S.Options()), "type", "text"));
    }

    @Test
    public void embeddedStructures() throws Exception {
        byte[] ethanol = Structures.molfile("CCO").getBytes(IO.UTF8), benzene = Structures.molfile("c1ccccc1").getBytes(IO.UTF8);
        byte[] mrv = Structures.MRV.getBytes("UTF-16LE");
        byte[] doc = doc(symyxID, "Contents", withLength(ethanol, 4, 0, ethanol.length),
                symyxID, "\u0001Ole10Native", withLength(benzene, 8, 4, benzene.length),
                mrvID, "Contents", withLength(mrv, 6, 4, Structures.MRV.length()),
                chemdrawID, "CONTENTS", Structures.cdx(ASPIRIN));
        assertEquals(List.of(hit("CCN", "mrv"), hit(ASPIRIN, "cdx"), hit("c1ccccc1", "symyx"), hit("CCO", "symyx"), hit("CCO", "null")),
                show(Hits.of(doc, new D2S.Options()), "type"));
    }

    @Test
    public void zipArchive() throws Exception {
        POIFSFileSystem ole = new POIFSFileSystem();
        ole.getRoot().setStorageClsid(chemdrawID);
        ole.getRoot().createDocument("CONTENTS", new ByteArrayInputStream(Structures.cdx(ASPIRIN)));
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        ole.writeFilesystem(object);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ethanol.mol"));
            out.write(Structures.molfile("CCO").getBytes(IO.UTF8));
            out.putNextEntry(new ZipEntry("object.bin"));
            out.write(object.toByteArray());
        }
        assertEquals(List.of(hit("CCO", "mol"), hit(ASPIRIN, "cdx")), show(Hits.of(zip.toByteArray(), new D2S.Options()), "type"));
    }
}
