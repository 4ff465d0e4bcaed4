package zalmeno.crypto.gui.timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.MainWindowController;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.timestamp.models.FilesToMarkHandler;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.HostStandIns;

/**
 * The time-stamp form in a real view (run under Xvfb) against the TSA stand-in, with no TSA
 * password stored: a wrong password typed into the credentials panel fails every file with the
 * TSA's error and the form stays usable; the right one marks the readable files and fails a
 * missing one alone. Re-selecting the current type leaves the page taking updates, and an output
 * folder that is no folder shows an error over the credentials panel.
 */
class TimestampFormTest {

    /**
     * Temp root holding the hosts and work folders and the files each test writes.
     */
    private static Path dir;
    private static HostStandIns hosts;
    private static View view;
    /**
     * The input js() writes values into so the test can read them back.
     */
    private static TextInput probe;
    /**
     * The controller under test; the third test reaches its request directly.
     */
    private static TimestampFormController form;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("timestamp-form");
        for (String port : new String[] { "tsaPort", "rsPort", "filesPort", "ldapPort" }) {
            System.setProperty("stubs." + port, "0");
        }
        hosts = HostStandIns.start(dir.resolve("hosts").toFile());
        // Both folder properties are set before ClientProperties.load reads the configuration.
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().toString());
        ThemeURLStreamHandler.register();
        ClientProperties properties = ClientProperties.load();
        properties.set(ServerProperties.TSA_PASSWORD, "", ClientProperties.Priority.USER);
        // English, because the error text checked in the first test is compared word for word.
        properties.set(UserProperties.LANGUAGE, "EN", ClientProperties.Priority.USER);
        openForm();
    }

    @BeforeEach
    void emptyList() {
        FilesToMarkHandler.getInstance().clear();
    }

    @AfterAll
    static void stop() {
        // The view is closed before the hosts it talks to.
        view.close();
        hosts.close();
    }

    @Test
    void wrongPasswordFailsEveryFileThenTheRightOneMarksThem() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "primo");
        Path b = Files.writeString(dir.resolve("b.txt"), "secondo");
        // Never written, so it does not exist; placed between a and b so a failure in the middle
        // of the list is seen not to stop b.
        File missing = dir.resolve("missing.txt").toFile();
        List<FileToSign> files = List.of(new FileToSign(a.toFile()), new FileToSign(missing), new FileToSign(b.toFile()));
        FilesToMarkHandler.getInstance().addAll(files);

        mark("wrong");
        // With wrong credentials even the missing file reports the TSA's code 2001, not a file
        // error.
        for (FileToSign f : files) {
            assertEquals(StatusLevel.ERROR, f.getSignResult().getLevel(), f.getName());
            assertEquals(2001, f.getSignResult().getErrorCode(), f.getName());
        }
        assertEquals("Wrong time-stamp service credentials (incorrect PIN)", js("document.querySelector('#timestamp_SignatureOutcomePanel .outcomePanel_errorText').textContent"));
        assertFalse(dir.resolve("a.txt.tsd").toFile().exists());
        closeOutcome();

        // Same three FileToSign objects, so each sign result now reflects the second run.
        mark(HostStandIns.TSA_PASSWORD);
        assertEquals(StatusLevel.SUCCESS, files.get(0).getSignResult().getLevel());
        assertEquals(StatusLevel.ERROR, files.get(1).getSignResult().getLevel());
        assertEquals(StatusLevel.SUCCESS, files.get(2).getSignResult().getLevel());
        // The .tsd lands beside its source with the extension appended; Bouncy Castle's
        // CMSTimeStampedData gives back the embedded bytes and file name.
        CMSTimeStampedData tsd = new CMSTimeStampedData(Files.readAllBytes(dir.resolve("b.txt.tsd")));
        assertArrayEquals(Files.readAllBytes(b), tsd.getContent());
        assertEquals("b.txt", tsd.getFileName());
        closeOutcome();
        // After the outcome closes, only one of the three entries stays listed.
        waitFor(() -> FilesToMarkHandler.getInstance().getFileList().size() == 1);
    }

    @Test
    void reselectingTheTypeKeepsThePageUpdated() throws Exception {
        // Index 0 in the table below is c, since the list was emptied before this test.
        FileToSign c = new FileToSign(Files.writeString(dir.resolve("c.txt"), "terzo").toFile());
        FilesToMarkHandler.getInstance().add(c);
        // Selects the type that is already the current one.
        click("timestamp_signatureTypes_selectTSD");
        // Two reads: the first sends the click, the second waits for its handler.
        js("0");
        js("0");
        // A script sent now must reach the page without a later read flushing it.
        view.execute("updateFileToMarkName('timestamp_fileTableBody_signedFileCell_0_signedName', 'renamed');");
        // The page's rename call must reach the model, which sets c's destination name.
        waitFor(() -> "renamed".equals(c.getDestinationFileName()));
    }

    @Test
    void anOutputFolderThatIsNoFolderShowsAnErrorOverTheCredentialsPanel() throws Exception {
        Path d = Files.writeString(dir.resolve("d.txt"), "quarto");
        FilesToMarkHandler.getInstance().add(new FileToSign(d.toFile()));
        // d is a regular file, so the output folder is not a folder.
        form.request.setDestinationFolder(d.toFile());
        // submit rather than mark, because the error alert appears instead of the outcome panel.
        submit(HostStandIns.TSA_PASSWORD);
        waitFor(() -> "true".equals(js("!!document.getElementById('timestamp_markErrorAlert_alert')")));
        // The credentials container is still displayed under the alert.
        assertEquals("false", js("getComputedStyle(document.getElementById('timestamp_insertCredentials_mainContainer')).display == 'none'"));
        // Dismiss the alert, then leave the credentials panel so the next test starts from the
        // first panel.
        click("timestamp_markErrorAlert_alertSecondaryBtn");
        click("timestamp_insertCredentials_backButton");
        waitFor(() -> "false".equals(js("!!document.getElementById('timestamp_insertCredentials_mainContainer')")));
    }

    /** The main window's page with the form drawn into a content container, as the Time-stamp entry does. */
    private static void openForm() throws InterruptedException {
        // Released from documentOnLoad once the page exists; the view is unusable before that.
        CountDownLatch loaded = new CountDownLatch(1);
        BaseController window = new BaseController(MainWindowController.PAGE, null) {
            @Override
            protected void documentOnLoad() {
                new DivContainer("main_form_test", "cg_content", view).setAttribute("data-cg-content", "");
                loaded.countDown();
            }
        };
        view = new ViewBuilder(window).build();
        view.show();
        // Fails the whole setup if the page has not loaded within 60 seconds.
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        probe = new TextInput("timestampTest_probe", new DivContainer("timestampTest_root", "cg_overlay", view), view);
        form = new TimestampFormController(window, "cg_overlay", MainWindowController.FORM_STYLES);
        form.open();
        // The form is ready once its Next button exists in the page.
        waitFor(() -> "true".equals(js("!!document.getElementById('cg_panel_next_timestamp_signArea')")));
    }

    /** Next, then the password into the credentials panel and its mark button; waits for the outcome. */
    private static void mark(String password) throws InterruptedException {
        submit(password);
        // The outcome panel's close button shows that every file has a result.
        waitFor(() -> "true".equals(js("!!document.getElementById('timestamp_SignatureOutcomePanel_operationArea_closeButton')")));
    }

    private static void submit(String password) throws InterruptedException {
        click("cg_panel_next_timestamp_signArea");
        // The mark button only exists once the credentials panel is drawn.
        waitFor(() -> "true".equals(js("!!document.getElementById('timestamp_markButton')")));
        // Setting value alone is not enough; the key-up handler is called as typing would call it.
        view.execute("document.getElementById('timestamp_passwordTextInput').value='" + password + "';"
                + "passwordTextInputKeyUp('timestamp_passwordTextInput', 'timestamp_markButton');");
        click("timestamp_markButton");
    }

    private static void closeOutcome() throws InterruptedException {
        click("timestamp_SignatureOutcomePanel_operationArea_closeButton");
        // The outcome and credentials panels are gone once this container is removed.
        waitFor(() -> "false".equals(js("!!document.getElementById('timestamp_insertCredentials_mainContainer')")));
    }

    private static void click(String id) {
        view.execute("document.getElementById('" + id + "').click();");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        // String() turns any result into text, so callers use !! to get "true" or "false" for
        // element checks.
        view.execute("document.getElementById('timestampTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 polls 100 ms apart, about 30 seconds in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // One last check, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
