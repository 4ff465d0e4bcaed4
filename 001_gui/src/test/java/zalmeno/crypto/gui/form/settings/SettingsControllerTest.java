/*
 * Every test shares one main-page view opened once in @BeforeAll. Each test starts by deleting the
 * user settings file and reloading ClientProperties. open builds a SettingsController in an
 * overlay div, and its close callback removes controller and div and counts down the closed latch.
 * The tests drive radios, checkboxes and inputs by id through scripts, then wait on the latch via
 * confirm or cancel. Most tests reload ClientProperties from file, as after a restart, to check
 * what was stored. Page values come back through the probe input (js), and waitFor polls where the
 * page changes asynchronously.
 */
package zalmeno.crypto.gui.form.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

/**
 * The settings window in a real view (run under Xvfb): values set in the panels are saved on
 * confirm and shown again after the settings are read back from file, as after a restart.
 */
class SettingsControllerTest {

    /**
     * One temporary folder for the whole class, used as work and base folder; it is not deleted
     * between tests.
     */
    private static Path work;
    private static View view;
    private static TextInput probe;
    /**
     * Null until the first open; each open replaces it, and closeLeftWindow uses its count to tell
     * whether a window is still open.
     */
    private CountDownLatch closed;
    /**
     * The last opened controller, kept so closeLeftWindow can close it.
     */
    private SettingsController settings;

    @BeforeAll
    static void openView() throws Exception {
        work = Files.createTempDirectory("settings-test");
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, work.toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, work.toString());
        ThemeURLStreamHandler.register();
        // Loads the settings only after the folder properties are set, so they point at the
        // temporary folder.
        ClientProperties.load();
        CountDownLatch loaded = new CountDownLatch(1);
        BaseController page = new BaseController("/zalmeno/crypto/gui/main.html", null) {
            @Override
            protected void documentOnLoad() {
                loaded.countDown();
            }
        };
        view = new ViewBuilder(page).build();
        view.show();
        // Fails the whole class if the page does not load within 60 seconds.
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        // A hidden input inside its own div; js writes expression results here and reads them
        // back.
        probe = new TextInput("settingsTest_probe", new DivContainer("settingsTest_root", "cg_content", view), view);
    }

    @AfterAll
    static void closeView() {
        view.close();
        // Cleared so later test classes in the same JVM do not inherit the temporary folders.
        System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
        System.clearProperty(ClientProperties.BASE_FOLDER_PROPERTY);
    }

    @BeforeEach
    void emptySettings() throws Exception {
        // Removes values saved by an earlier test, so each test starts from settings without a
        // user file.
        Files.deleteIfExists(work.resolve(ClientProperties.USER_FILE_NAME));
        ClientProperties.load();
    }

    /** A failed test leaves no window behind: its ids would shadow the next test's. */
    @AfterEach
    void closeLeftWindow() {
        // A count above zero means a window was opened and neither confirm nor cancel closed it.
        if (closed != null && closed.getCount() > 0) {
            settings.close();
        }
    }

    @Test
    void panelValuesAreSavedOnConfirmAndShownAgain() throws Exception {
        // Starts SHOW_CIFRA as "true", so clicking "hide" is a real change and the stored "false"
        // proves it was saved.
        ClientProperties.getInstance().set(UserProperties.SHOW_CIFRA, "true", ClientProperties.Priority.USER);
        open();
        click("settings_generali_language_radio_button_english_cg-radio_default");
        click("settings_generali_output_folder_radio_button_true_cg-radio_default");
        click("settings_funzionalita_cifra_radio_button_hide_cg-radio_default");
        click("settings_firma_grafica_date_header_radio_button_false_cg-radio_default");
        type("settings_firma_remota_username", "mario@example.it");
        click("settings_firma_remota_username_add_button");
        click("settings_proxy_generic_radio_button_manual_config_cg-radio_default");
        // The manual handler empties the fields when it shows them: type only after that.
        waitFor(() -> "block".equals(js("getComputedStyle(document.getElementById('settings_proxy_type_container')).display")));
        type("settings_proxy_host", "127.0.0.1");
        type("settings_proxy_port", "8888");
        click("settings_verifica_show_compressed_format_radio_button_true_cg-radio_default");
        type("settings_tsa_server_address", "http://127.0.0.1:8080/tsa");
        type("settings_tsa_account", "tsauser");
        type("settings_tsa_password", "secret");
        // The standard logger choice is stored as LOG_LEVEL "INFO".
        click("settings_avanzate_logger_standard_cg-radio_default");
        confirm();

        // Rereads the settings from file, so the checks below see only what confirm wrote.
        ClientProperties.load();
        assertStored(UserProperties.LANGUAGE, "EN");
        assertStored(UserProperties.OPEN_FOLDER_BEHAVIOR, "true");
        assertStored(UserProperties.SHOW_CIFRA, "false");
        assertStored(UserProperties.GRAPHICSIGNATURE_DATE, "false");
        assertStored(ServerProperties.REMOTE_SIGNATURE_USERLIST, "mario;");
        assertStored(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "mario");
        assertStored(NetworkProperties.PROXY_GENERIC_MODE, "manual");
        assertStored(NetworkProperties.PROXY_GENERIC_HOST, "127.0.0.1");
        assertStored(UserProperties.SHOW_COMPRESSED, "true");
        assertStored(ServerProperties.TSA_SERVER_ADDRESS, "http://127.0.0.1:8080/tsa");
        assertStored(ServerProperties.TSA_ACCOUNT, "tsauser");
        assertStored(ServerProperties.TSA_PASSWORD, "secret");
        assertStored(UserProperties.LOG_LEVEL, "INFO");

        // Reopens the window to check that the saved values are shown again.
        open();
        // "radioButton_0" is the radio of the first remote-user row, here the selected "mario".
        for (String radio : new String[] { "settings_generali_language_radio_button_english", "settings_generali_output_folder_radio_button_true",
                "settings_funzionalita_cifra_radio_button_hide", "settings_firma_grafica_date_header_radio_button_false", "radioButton_0",
                "settings_proxy_generic_radio_button_manual_config", "settings_verifica_show_compressed_format_radio_button_true",
                "settings_avanzate_logger_standard" }) {
            // The radio id is the failure message, naming the radio that came back unchecked.
            assertEquals("true", js("document.getElementById('" + radio + "_cg-radio_default').checked"), radio);
        }
        assertEquals("8888", js("document.getElementById('settings_proxy_port').value"));
        assertEquals("tsauser", js("document.getElementById('settings_tsa_account').value"));
        // Closes this window without saving, so the next test finds no window open.
        cancel();
    }

    @Test
    void cancelPutsBackWhatThePanelsChanged() throws Exception {
        // Set in memory only; the user file was deleted before this test.
        ClientProperties.getInstance().set(UserProperties.SHOW_MARCA, "true", ClientProperties.Priority.USER);
        open();
        click("settings_funzionalita_marca_temporale_radio_button_hide_cg-radio_default");
        type("settings_tsa_account", "nobody");
        // Waits until the panel has written "false" into the in-memory settings, so the cancel
        // below has a change to undo.
        waitFor(() -> "false".equals(ClientProperties.getInstance().get(UserProperties.SHOW_MARCA)));
        cancel();
        assertStored(UserProperties.SHOW_MARCA, "true");
        assertStored(ServerProperties.TSA_ACCOUNT, null);
        // Cancel must not create the user file at all.
        assertFalse(work.resolve(ClientProperties.USER_FILE_NAME).toFile().exists());
    }

    /** Every generic proxy mode reads back as it was saved. */
    @Test
    void proxyModeRoundTrip() throws Exception {
        // The four pairs tried are noProxy/direct, manual/socks4, automatic/direct and ntlm/ntlm.
        // Each round sets them in memory, then opens and confirms without touching the panel, then
        // reloads from file.
        for (String[] modeAndType : new String[][] { { "noProxy", "direct" }, { "manual", "socks4" }, { "automatic", "direct" }, { "ntlm", "ntlm" } }) {
            ClientProperties properties = ClientProperties.getInstance();
            properties.set(NetworkProperties.PROXY_GENERIC_MODE, modeAndType[0], ClientProperties.Priority.USER);
            properties.set(NetworkProperties.PROXY_GENERIC_TYPE, modeAndType[1], ClientProperties.Priority.USER);
            // Each round also gets the same host and port.
            properties.set(NetworkProperties.PROXY_GENERIC_HOST, "proxy.local", ClientProperties.Priority.USER);
            properties.set(NetworkProperties.PROXY_GENERIC_PORT, "3128", ClientProperties.Priority.USER);
            open();
            confirm();
            ClientProperties.load();
            assertStored(NetworkProperties.PROXY_GENERIC_MODE, modeAndType[0]);
            assertStored(NetworkProperties.PROXY_GENERIC_TYPE, modeAndType[1]);
        }
    }

    /** LDAP "use generic proxy" takes the generic type chosen in the same session. */
    @Test
    void ldapUsingGenericProxyTakesTheTypeBeingSaved() throws Exception {
        ClientProperties properties = ClientProperties.getInstance();
        // The stored generic type is "http". The panel switches it to socks5 without saving first,
        // so an LDAP type of "socks5" shows it was taken from the session being saved.
        properties.set(NetworkProperties.PROXY_GENERIC_MODE, "manual", ClientProperties.Priority.USER);
        properties.set(NetworkProperties.PROXY_GENERIC_TYPE, "http", ClientProperties.Priority.USER);
        properties.set(NetworkProperties.PROXY_GENERIC_HOST, "proxy.local", ClientProperties.Priority.USER);
        properties.set(NetworkProperties.PROXY_GENERIC_PORT, "1080", ClientProperties.Priority.USER);
        open();
        click("settings_proxy_type_radio_button_socks5_cg-radio_default");
        click("settings_proxy_ldap_radio_button_generic_config_cg-radio_default");
        confirm();
        ClientProperties.load();
        assertStored(NetworkProperties.PROXY_LDAP_MODE, "generic");
        assertStored(NetworkProperties.PROXY_LDAP_TYPE, "socks5");
        assertStored(NetworkProperties.PROXY_LDAP_HOST, "proxy.local");
    }

    /** Deleting the selected user selects the first remaining one, radio included. */
    @Test
    void deletingTheSelectedRemoteUserSelectsTheNextOne() throws Exception {
        ClientProperties properties = ClientProperties.getInstance();
        // Two users with "anna" selected; deleteIcon_0 removes row 0, which is anna.
        properties.set(ServerProperties.REMOTE_SIGNATURE_USERLIST, "anna;bruno;", ClientProperties.Priority.USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "anna", ClientProperties.Priority.USER);
        open();
        click("deleteIcon_0");
        // After the deletion the in-memory list reads "bruno".
        waitFor(() -> "bruno".equals(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_USERLIST)));
        // Row 0 is now bruno, and its radio must be checked.
        assertEquals("true", js("document.getElementById('radioButton_0_cg-radio_default').checked"));
        assertStored(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "bruno");
        cancel();
    }

    /** The NTLM box ticked or unticked in system mode sets mode and type together. */
    @Test
    void ntlmBoxInSystemModeSetsModeAndType() throws Exception {
        open();
        // Choosing system mode makes the NTLM box visible; the test waits until its computed
        // display is no longer 'none'.
        click("settings_proxy_generic_radio_button_system_config_cg-radio_default");
        waitFor(() -> !"none".equals(js("getComputedStyle(document.getElementById('settings_proxy_ntlm')).display")));
        // Ticked, the box stores mode and type "ntlm". Unticked on the second open, it stores mode
        // "automatic" with type "direct".
        click("settings_proxy_ntlm_cg-checkbox_default");
        confirm();
        ClientProperties.load();
        assertStored(NetworkProperties.PROXY_GENERIC_MODE, "ntlm");
        assertStored(NetworkProperties.PROXY_GENERIC_TYPE, "ntlm");
        open();
        click("settings_proxy_ntlm_cg-checkbox_default");
        confirm();
        ClientProperties.load();
        assertStored(NetworkProperties.PROXY_GENERIC_MODE, "automatic");
        assertStored(NetworkProperties.PROXY_GENERIC_TYPE, "direct");
    }

    /** A multiple-domain list of a single domain offers it, and the stored domain stays on save. */
    @Test
    void singleDomainListKeepsTheStoredDomain() throws Exception {
        ClientProperties properties = ClientProperties.getInstance();
        // The domain list holds only "altro", which is also the stored domain; confirming without
        // changes must keep it.
        properties.set(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAINS, "true", ClientProperties.Priority.USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST, "altro", ClientProperties.Priority.USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "true", ClientProperties.Priority.USER);
        properties.set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "altro", ClientProperties.Priority.USER);
        open();
        confirm();
        ClientProperties.load();
        assertStored(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "altro");
    }

    /** Editing an end point saves a new user name or password, even one it had none of or one differing only in case. */
    @Test
    void ldapEndPointEditsSaveUserNameAndPassword() throws Exception {
        // Three end points share one URL. anona and anonb have no user name or password; casec has
        // "cn=reader" and "secret". They are written to file before the panel opens.
        LdapEndPointLoader.load();
        LdapEndPointLoader.addEndPoint(new LdapEndPoint("anona", "ldap://127.0.0.1:10389", "o=test", null, null));
        LdapEndPointLoader.addEndPoint(new LdapEndPoint("anonb", "ldap://127.0.0.1:10389", "o=test", null, null));
        LdapEndPointLoader.addEndPoint(new LdapEndPoint("casec", "ldap://127.0.0.1:10389", "o=test", "cn=reader", "secret"));
        LdapEndPointLoader.saveToFile();
        DivContainer host = new DivContainer("settingsTest_ldapHost", "cg_overlay", view);
        // The end-point panel is built in its own overlay div on the shared view.
        LdapAddEndpoint panel = new LdapAddEndpoint(host, view);
        try {
            editLdapEndPoint("anona", "ldap_addendpoint_username", "cn=someone");
            editLdapEndPoint("anonb", "ldap_addendpoint_pwd", "pw");
            // "SECRET" differs from the stored "secret" only in case, and must still be saved.
            editLdapEndPoint("casec", "ldap_addendpoint_pwd", "SECRET");
            assertEquals("cn=someone", ldapEndPoint("anona").getUserName());
            assertEquals("pw", ldapEndPoint("anonb").getPassword());
            assertEquals("SECRET", ldapEndPoint("casec").getPassword());
        } finally {
            // Removes the panel and its div, deletes ldap.data from the work folder and reloads
            // the loader, so later tests do not see these end points.
            panel.remove();
            host.remove();
            Files.deleteIfExists(work.resolve("ldap.data"));
            LdapEndPointLoader.load();
        }
    }

    /** Selects the end point's row, types text into one field and saves; waits until the form is hidden. */
    private static void editLdapEndPoint(String name, String field, String text) throws InterruptedException {
        // Clicks the row whose whole text equals the end point's name.
        view.execute("Array.from(document.querySelectorAll('.ldap_addendpoint_row')).find(r => r.textContent === '" + name + "').click();");
        // Waits until the form shows the chosen end point before typing into it.
        waitFor(() -> name.equals(js("document.getElementById('ldap_addendpoint_name').value")));
        type(field, text);
        click("ldap_modify_button");
        // An empty name field is taken as the sign that the modify step finished and reset the
        // form.
        waitFor(() -> "".equals(js("document.getElementById('ldap_addendpoint_name').value")));
    }

    private static LdapEndPoint ldapEndPoint(String name) {
        // The first end point with that name, or null if none exists.
        return LdapEndPointLoader.getEndPoints().stream().filter(e -> name.equals(e.getName())).findFirst().orElse(null);
    }

    /** An LDAP end point is saved with its password encrypted and read back after a restart. */
    @Test
    void ldapEndPointIsSavedWithEncryptedPassword() throws Exception {
        LdapEndPointLoader.load();
        LdapEndPointLoader.addEndPoint(new LdapEndPoint("Test LDAP", "ldap://127.0.0.1:10389", "o=test", "cn=reader", "ldap-secret"));
        LdapEndPointLoader.saveToFile();
        // LDAP_DATA_FILE is a private static field, read by reflection to get the file written by
        // saveToFile.
        Field file = LdapEndPointLoader.class.getDeclaredField("LDAP_DATA_FILE");
        file.setAccessible(true);
        // The clear-text password must not appear anywhere in the saved file.
        assertFalse(Files.readString(((File) file.get(null)).toPath()).contains("ldap-secret"));

        // Rereads from file; the password must come back as the clear-text "ldap-secret".
        LdapEndPointLoader.load();
        LdapEndPoint read = LdapEndPointLoader.getEndPoints().stream().filter(e -> "Test LDAP".equals(e.getName())).findFirst().orElse(null);
        assertNotNull(read);
        assertEquals("ldap-secret", read.getPassword());
        assertEquals("o=test", read.getBase());
        // Removes the end point and saves again, so the file does not keep it for later tests.
        LdapEndPointLoader.removeEndPoint(read);
        LdapEndPointLoader.saveToFile();
    }

    private void open() {
        // A fresh latch per window, so confirm and cancel wait for this window's close and not an
        // earlier one.
        closed = new CountDownLatch(1);
        DivContainer host = new DivContainer("settingsTest_host", "cg_overlay", view);
        SettingsController opened = new SettingsController(host, view, null);
        settings = opened;
        // Removing controller and host on close keeps their ids from shadowing those of the next
        // window.
        opened.onClose(() -> {
            opened.remove();
            host.remove();
            closed.countDown();
        });
    }

    private void confirm() throws InterruptedException {
        click("settings_confirm_button");
        assertTrue(closed.await(30, TimeUnit.SECONDS));
    }

    private void cancel() throws InterruptedException {
        click("settings_cancel_button");
        assertTrue(closed.await(30, TimeUnit.SECONDS));
    }

    private static void click(String id) {
        view.execute("document.getElementById('" + id + "').click();");
    }

    private static void type(String id, String text) {
        // Assigns the value property directly; no input or key events are fired.
        view.execute("document.getElementById('" + id + "').value='" + text + "';");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        // String() turns booleans and numbers into text, for example "true" or "8888", that the
        // probe input can hold.
        view.execute("document.getElementById('settingsTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, stopping as soon as the condition
        // holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks once more, so a condition still false after the timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private static void assertStored(Property property, String expected) {
        // The property key is the failure message, naming which setting differed.
        assertEquals(expected, ClientProperties.getInstance().get(property), property.getKey());
    }
}
