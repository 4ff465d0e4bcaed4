package zalmeno.crypto.gui.pdf.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With 127.0.0.1:50000 held by another socket, the page server takes a further port of its range
 * and serves the page images the viewer asks for, to no other origin.
 */
class PdfLoaderServerTest {

    @TempDir
    Path dir;

    @Test
    void takenFirstPortGivesTheNextOne() throws Exception {
        File pdf = dir.resolve("one.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(pdf);
        }
        PdfPagesLoader.asyncInitialize(pdf);
        try (ServerSocket taken = new ServerSocket(50000, 1, InetAddress.getByName("127.0.0.1"))) {
            PdfLoaderServer.start();
            try {
                assertNotEquals("http://127.0.0.1:50000", PdfLoaderServer.getAddress());
                URLConnection request = new URL(PdfLoaderServer.getAddress() + "/pages/load?pageId=p0&page=0&zoom=1").openConnection();
                // Only the viewer's own <img> elements load the pages: no other origin may read them.
                assertNull(request.getHeaderField("Access-Control-Allow-Origin"));
                BufferedImage page = ImageIO.read(request.getInputStream());
                assertEquals(PdfPagesLoader.getPageDimension(0, 1).width, page.getWidth());
            } finally {
                PdfLoaderServer.stop();
            }
        }
    }
}
