/*
 * Builds a real view from the main page, waits until it reports loading, then creates the outcome
 * panel over a single wrong document and clicks that document's delete button through JavaScript.
 * The click is handled asynchronously, so the test polls until the panel reports a file to remove.
 */
package zalmeno.crypto.gui.pdf.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.bean.PdfWrongDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The outcome of copying a box to the other documents, in a real view (run under Xvfb), when every
 * other document is wrong and none takes the box: the panel lists it and its delete button drops it.
 */
class MultiSignatureOutcomePanelTest {

    @TempDir
    Path dir;

    @Test
    void everyDocumentWrong() throws Exception {
        // Both folder properties are set before ClientProperties.load, so loading uses the
        // temporary folders.
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, dir.toString());
        ThemeURLStreamHandler.register();
        ClientProperties.load();
        // An empty file with a PDF name stands in as the wrong document; the same FileToSign also
        // backs the PdfDocument list.
        FileToSign wrong = new FileToSign(Files.writeString(dir.resolve("short.pdf"), "").toFile());
        // The latch is released by documentOnLoad, so the panel is only built once the page has
        // loaded.
        CountDownLatch loaded = new CountDownLatch(1);
        View view = new ViewBuilder(new BaseController("/zalmeno/crypto/gui/main.html", null) {
            @Override
            protected void documentOnLoad() {
                loaded.countDown();
            }
        }).build();
        view.show();
        try {
            assertTrue(loaded.await(60, TimeUnit.SECONDS));
            // The panel is built after the wait, so its elements are added to a page that already
            // exists.
            MultiSignatureOutcomePanel panel = new MultiSignatureOutcomePanel("cg_overlay", view,
                    List.of(new PdfWrongDocument(wrong, 1, PdfWrongDocument.State.MISSING_PAGE)), 0, List.of(new PdfDocument(wrong)),
                    new CGAppearance(1, 10, 10, 100, 40, null), null, new HashMap<>());
            view.execute("document.getElementById('pdf_multiSignOutcomePanel_wrongDocument_deleteButton_0').click();");
            // The test checks every 100 ms for up to 300 rounds, about 30 seconds, and stops as
            // soon as the list is no longer empty.
            for (int i = 0; i < 300 && panel.getDocumentsToRemove().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of(wrong), panel.getDocumentsToRemove());
        } finally {
            // Closing the view in finally shuts it even when an assertion fails.
            view.close();
        }
    }
}
