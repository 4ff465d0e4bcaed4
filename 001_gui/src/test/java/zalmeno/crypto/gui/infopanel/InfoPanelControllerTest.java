/*
 * Opens the real main window in a view and checks the Info panel's four values against the JVM's
 * system properties and the bundled version.properties. It checks once with IS_BETA on, then
 * closes the panel through its exit button and checks again with IS_BETA off. Both folder
 * properties point at a fresh temporary folder before ClientProperties.load, so the settings start
 * from there. An anonymous MainWindowController subclass stores its view in the static field and
 * releases a latch once the page has loaded. Page values are read back through a text input the
 * test adds to the page, and polling helpers wait up to about 30 seconds.
 */
package zalmeno.crypto.gui.infopanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.MainWindowController;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The Info entry of the main window in a real view (run under Xvfb), the window made as the start
 * makes it from version.properties: the panel shows the running Java, the OS, the program's version
 * (with " BETA" while IS_BETA is "true") and build.
 */
class InfoPanelControllerTest {

    /**
     * Set from documentOnLoad of the opened window and shared with the static helpers, which all
     * run script through it.
     */
    private static View view;
    /**
     * The input that js writes expression results into; it is created only after the page has
     * loaded.
     */
    private static TextInput probe;

    /**
     * Clears both folder properties so that later tests in the same JVM do not inherit the
     * temporary folder.
     */
    @AfterAll
    static void close() {
        view.close();
        System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
        System.clearProperty(ClientProperties.BASE_FOLDER_PROPERTY);
    }

    @Test
    void showsJavaOsAndTheProgramVersion() throws Exception {
        Path work = Files.createTempDirectory("info-panel");
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, work.toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, work.toString());
        ThemeURLStreamHandler.register();
        // USER priority overrides any value from the installation file, so the version must read
        // "<version> BETA".
        ClientProperties.load().set(AppProperties.IS_BETA, "true", ClientProperties.Priority.USER);
        Properties program = new Properties();
        // The same resource the start reads, so the expected version and build come from where the
        // shown ones come from.
        try (InputStream in = MainWindowController.class.getResourceAsStream("/zalmeno/crypto/gui/version.properties")) {
            program.load(in);
        }
        CountDownLatch loaded = new CountDownLatch(1);
        new MainWindowController(program.getProperty("version"), program.getProperty("build")) {
            @Override
            public void documentOnLoad() {
                super.documentOnLoad();
                InfoPanelControllerTest.view = view;
                loaded.countDown();
            }
        }.open();
        // The view field stays unset until documentOnLoad runs, so nothing below may run before
        // the latch opens; the wait is at most 60 seconds.
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        // Added inside the existing cg_content container so that js has somewhere to write its
        // results.
        probe = new TextInput("infoTest_probe", new DivContainer("infoTest_root", "cg_content", view), view);

        openInfo();
        assertEquals(System.getProperty("java.version"), text("infoPanel_infoJavaVersionValue"));
        // Name and version are joined by one space, as in "Linux 6.1.0".
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), text("infoPanel_infoOSValue"));
        assertEquals(program.getProperty("version") + " BETA", text("infoPanel_infoVersionValue"));
        assertEquals(program.getProperty("build"), text("infoPanel_infoBuildValue"));

        // Closed by its exit button; opened again with IS_BETA off, the version stands alone.
        view.execute("document.querySelector('#infoPanel .cg-menuBar-exit').click();");
        // String(!!null) gives "false", so this waits until the panel element has left the page.
        waitFor(() -> "false".equals(js("!!document.getElementById('infoPanel')")));
        // getInstance returns the settings loaded above, so the change takes effect when the panel
        // is opened again without a reload.
        ClientProperties.getInstance().set(AppProperties.IS_BETA, "false", ClientProperties.Priority.USER);
        openInfo();
        assertEquals(program.getProperty("version"), text("infoPanel_infoVersionValue"));
    }

    /** The Info entry of the menu bar. */
    private static void openInfo() throws InterruptedException {
        // Clicks the menu entry by its id, then treats the presence of the build value element as
        // the sign that the panel is built.
        view.execute("document.getElementById('" + MainWindowController.ENTRY_INFO + "').click();");
        waitFor(() -> "true".equals(js("!!document.getElementById('infoPanel_infoBuildValue')")));
    }

    private static String text(String id) {
        // The textContent of an element, read through js; an id that is not on the page makes the
        // script fail instead of returning a value.
        return js("document.getElementById('" + id + "').textContent");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        // The expression is pasted into the script as it is, converted with String and stored in
        // the probe's value, then read back with getText; for example
        // "!!document.getElementById('infoPanel')" yields "true" or "false".
        view.execute("document.getElementById('infoTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 100 ms apart (about 30 seconds), and stops as soon as the
        // condition holds; the final assert evaluates it once more, so a timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
