package zalmeno.crypto.gui.signature.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.MainWindowController;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.signature.SignatureFormController;
import zalmeno.crypto.gui.signature.models.FilesToSignHandler;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import stubs.HostStandIns;
import stubs.TestPki;

/**
 * The signature form in a real view (run under Xvfb) against the host stand-ins, with no card: the
 * remote login of abianchi in its signing step, refused as expired, opens SignaturePasswordExpired;
 * that changes the password with an OTP sent by SMS, and the signing step then signs the file with
 * the new password.
 */
class SignaturePasswordExpiredTest {

    private static final String NEW_PASSWORD = "Bianchi-2025!";
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final PrintStream out = System.out;
    private static HostStandIns hosts;
    private static View view;
    private static TextInput probe;

    @AfterAll
    static void stop() {
        System.setOut(out);
        view.close();
        hosts.close();
    }

    @Test
    void expiredPasswordIsChangedWithAnOtpThenSigns() throws Exception {
        Path dir = Files.createTempDirectory("password-expired");
        for (String port : new String[] { "tsaPort", "rsPort", "filesPort", "ldapPort" }) {
            System.setProperty("stubs." + port, "0");
        }
        hosts = HostStandIns.start(dir.resolve("hosts").toFile());
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().toString());
        System.setProperty("stubs.cards", dir.toString());
        ThemeURLStreamHandler.register();
        TestPki.User anna = hosts.pki.users.get(1);
        ClientProperties properties = ClientProperties.load();
        properties.set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, anna.remoteUser, ClientProperties.Priority.USER);
        properties.set(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true", ClientProperties.Priority.USER);
        System.setOut(new PrintStream(console, true));
        openForm();
        FileToSign file = new FileToSign(Files.writeString(dir.resolve("doc.txt"), "testo").toFile());
        FilesToSignHandler.getInstance().addAll(List.of(file));
        waitFor(() -> present("cg_panel_next_sign_signArea"));
        click("cg_panel_next_sign_signArea");

        // The old password with a valid OTP is refused as expired: the change panel opens.
        login(anna.remotePassword);
        waitFor(() -> present("sign_passwordExpired_modifyPassword"));
        type("sign_passwordExpired_newPassword", NEW_PASSWORD);
        type("sign_passwordExpired_newPasswordConfirm", NEW_PASSWORD);
        type("sign_passwordExpired_insertOTP", otp("sign_passwordExpired_arubaSMS"));
        click("sign_passwordExpired_modifyPassword");
        waitFor(() -> present("alertPasswordInvalidCredentials_alertSecondaryBtn"));
        // Only the success alert closes the change panel with it.
        click("alertPasswordInvalidCredentials_alertSecondaryBtn");
        waitFor(() -> !present("sign_passwordExpired_mainContainer"));

        // The new password opens a session, and the file is signed with the signing PIN.
        login(NEW_PASSWORD);
        waitFor(() -> "block".equals(js("getComputedStyle(document.getElementById('sign_SignatureOperationPanel_signingPinAreaContainer')).display")));
        type("sign_SignatureOperationPanel_signingPinArea_pinInput", anna.remotePin);
        click("sign_SignatureOperationPanel_signingPinArea_signButton");
        waitFor(() -> present("sign_SignatureOutcomePanel_operationArea_closeButton"));
        assertEquals(StatusLevel.SUCCESS, file.getSignResult().getLevel());
        assertTrue(Files.size(dir.resolve("doc.txt.p7m")) > 0);
    }

    /** The main window's page with the form drawn into a content container, as the Sign entry does. */
    private static void openForm() throws InterruptedException {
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
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        probe = new TextInput("passwordTest_probe", new DivContainer("passwordTest_root", "cg_overlay", view), view);
        new SignatureFormController(window, "cg_overlay", MainWindowController.FORM_STYLES).open();
    }

    /** The remote way with the password and an OTP sent by SMS, then Next. */
    private static void login(String password) throws InterruptedException {
        waitFor(() -> present("sign_SignatureOperationPanel_remoteRadio_cg-radio_default"));
        click("sign_SignatureOperationPanel_remoteRadio_cg-radio_default");
        type("sign_SignatureOperationPanel_passwordInput", password);
        type("sign_SignatureOperationPanel_otpInput", otp("sign_SignatureOperationPanel_smsButton"));
        click("sign_SignatureOperationPanel_nextButton");
    }

    /** Clicks an SMS button and reads the OTP the stand-in service prints on its console. */
    private static String otp(String button) throws InterruptedException {
        console.reset();
        click(button);
        Matcher m = Pattern.compile("OTP (\\d{6})").matcher("");
        waitFor(() -> m.reset(console.toString()).find());
        return m.group(1);
    }

    private static void type(String id, String text) {
        view.execute("(function(e){e.value='" + text + "'; e.dispatchEvent(new KeyboardEvent('keyup'));})(document.getElementById('" + id + "'));");
    }

    private static void click(String id) {
        view.execute("document.getElementById('" + id + "').click();");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        view.execute("document.getElementById('passwordTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static boolean present(String id) {
        return "true".equals(js("!!document.getElementById('" + id + "')"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
