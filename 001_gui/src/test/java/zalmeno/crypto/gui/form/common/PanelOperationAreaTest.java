/*
 * Opens the main page in a real view and waits for it to load. It then builds a PanelOperationArea
 * over a test div and appends a detached CGCheckBox to that same div. Page state is read back
 * through a hidden probe text input. The folder observable is set only after the panel exists, so
 * the panel's second line and tooltip show a value that arrived through the observable. One script
 * joins four page values with '|' into the probe, and the test compares the whole string.
 */
package zalmeno.crypto.gui.form.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output folder bar and a checkbox built detached, in a real view (run under Xvfb): the chosen
 * folder shows as text whatever its name holds; the checkbox appears in the parent it is appended to.
 */
class PanelOperationAreaTest {

    /**
     * JUnit gives each test a fresh temporary folder, used here as both the work and the base
     * folder.
     */
    @TempDir
    Path dir;

    @Test
    void folderShowsAsTextAndAppendedCheckboxIsInThePage() throws Exception {
        // Both properties are set before ClientProperties.load, so the load reads the temporary
        // folder.
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, dir.toString());
        ThemeURLStreamHandler.register();
        ClientProperties.load();
        // The page loads on another thread; documentOnLoad counts this latch down so the test
        // thread knows the DOM is ready.
        CountDownLatch loaded = new CountDownLatch(1);
        View view = new ViewBuilder(new BaseController("/zalmeno/crypto/gui/main.html", null) {
            @Override
            protected void documentOnLoad() {
                loaded.countDown();
            }
        }).build();
        view.show();
        try {
            // Waits at most 60 seconds; the assertion fails if the page never finishes loading.
            assertTrue(loaded.await(60, TimeUnit.SECONDS));
            // The panel's element ids are built from this id, for example
            // cg_panel_secondLine_opTest_root.
            DivContainer root = new DivContainer("opTest_root", "cg_content", view);
            TextInput probe = new TextInput("opTest_probe", root, view);
            ObservableObject<String> folder = new ObservableObject<>();
            // The callbacks are no-ops, since only the folder display is checked.
            new PanelOperationArea("opTest_root", view, folder, () -> { }, () -> { }, () -> { }, () -> { }, () -> { }, "OK");
            // Markup characters in the name. If they were parsed as tags, textContent would give
            // "/tmp/ax"; the expected text keeps them literally.
            folder.setValue("/tmp/a<b>x</b>");
            CGCheckBox cb = new CGCheckBox("opTest_cb", "Salva", view);
            // The selector '#opTest_root > #opTest_cb' below matches only if this call made the
            // checkbox a direct child of root.
            cb.append(root, "cg-checkbox", "cg-checkbox-checkmark");

            // The !! turns the found element, or null, into true or false.
            view.execute("document.getElementById('opTest_probe').value ="
                    + " document.getElementById('cg_panel_secondLine_opTest_root').textContent + '|'"
                    + " + document.getElementById('cg_panel_secondLine_tooltip_opTest_root').textContent + '|'"
                    + " + document.querySelector('#opTest_root > #opTest_cb').textContent + '|'"
                    + " + !!document.querySelector('#opTest_cb > input[type=checkbox]');");
            assertEquals("/tmp/a<b>x</b>|/tmp/a<b>x</b>|Salva|true", probe.getText());
        } finally {
            // Closes the view even when an assertion fails.
            view.close();
        }
    }
}
