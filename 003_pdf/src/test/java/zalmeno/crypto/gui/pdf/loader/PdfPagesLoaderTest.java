package zalmeno.crypto.gui.pdf.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shutting the page loader down after a document failed to load, and right after a document was
 * handed to it (as the viewer closing during a load does): no error, and that document is closed.
 */
class PdfPagesLoaderTest {

    @TempDir
    Path dir;

    @Test
    void shutDownAfterFailedAndDuringLoad() throws Exception {
        PdfPagesLoader.asyncInitialize(Files.writeString(dir.resolve("not.pdf"), "no pdf").toFile());
        PdfPagesLoader.shutDown();

        File pdf = dir.resolve("one.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PdfPagesLoader.asyncInitialize(pdf);
        PdfPagesLoader.shutDown();
        assertTrue(PdfPagesLoader.getPDDocument().getDocument().isClosed());
    }
}
