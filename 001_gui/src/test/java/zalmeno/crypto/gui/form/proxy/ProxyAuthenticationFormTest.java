package zalmeno.crypto.gui.form.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy credentials prompt in a real modal view (run under Xvfb), built as
 * CryptoGuiProxyAuthenticator builds it: its answer is what the user typed (null on Cancel, an empty
 * password is refused), and "save" stores the LDAP keys for an ldap connection, the generic ones
 * otherwise, and both when LDAP goes through the generic proxy.
 */
class ProxyAuthenticationFormTest {

    private static Path work;

    @BeforeAll
    static void settings() throws Exception {
        work = Files.createTempDirectory("proxy-prompt");
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, work.toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, work.toString());
        ThemeURLStreamHandler.register();
        ClientProperties.load();
    }

    @AfterAll
    static void clear() {
        System.clearProperty(ClientProperties.WORK_FOLDER_PROPERTY);
        System.clearProperty(ClientProperties.BASE_FOLDER_PROPERTY);
    }

    @Test
    void answerAndSavingRulePerConnectionType() throws Exception {
        // An empty password is refused; Cancel answers null.
        Prompt p = new Prompt("ldaps");
        p.type("mario", "");
        p.click("proxyAuthentication_next_button");
        assertFalse(p.closed.await(1, TimeUnit.SECONDS));
        p.click("proxyAuthentication_cancel_button");
        assertNull(p.answer());

        // Not saved: only answered.
        p = new Prompt("http");
        p.type("mario", "pw-1");
        p.click("proxyAuthentication_next_button");
        PasswordAuthentication a = p.answer();
        assertEquals("mario", a.getUserName());
        assertArrayEquals("pw-1".toCharArray(), a.getPassword());
        assertNull(stored(NetworkProperties.PROXY_GENERIC_PSW));

        // ldap*: the LDAP keys only, while LDAP has a proxy of its own.
        saved("ldap", "anna", "pw-2");
        assertEquals("anna", stored(NetworkProperties.PROXY_LDAP_USER));
        assertEquals("pw-2", stored(NetworkProperties.PROXY_LDAP_PSW));
        assertNull(stored(NetworkProperties.PROXY_GENERIC_USER));

        // Any other type: the generic keys, and the LDAP ones too when LDAP uses the generic proxy.
        ClientProperties.getInstance().set(NetworkProperties.PROXY_LDAP_MODE, "generic", ClientProperties.Priority.USER);
        saved("http", "bruno", "pw-3");
        assertEquals("bruno", stored(NetworkProperties.PROXY_GENERIC_USER));
        assertEquals("pw-3", stored(NetworkProperties.PROXY_GENERIC_PSW));
        assertEquals("bruno", stored(NetworkProperties.PROXY_LDAP_USER));
        assertEquals("pw-3", stored(NetworkProperties.PROXY_LDAP_PSW));
    }

    /** Answers with "save" ticked, then reads the settings back from file, as after a restart. */
    private static void saved(String connectionType, String user, String password) throws Exception {
        Prompt p = new Prompt(connectionType);
        p.type(user, password);
        p.click("proxyAuthentication_saveCredentials_cb_cg-checkbox_default");
        p.click("proxyAuthentication_next_button");
        assertEquals(user, p.answer().getUserName());
        ClientProperties.load();
    }

    private static String stored(Property key) {
        return ClientProperties.getInstance().get(key);
    }

    private static final class Prompt {
        final CountDownLatch loaded = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        final ProxyAuthenticationFormController controller;
        final View view;

        Prompt(String connectionType) throws InterruptedException {
            controller = new ProxyAuthenticationFormController("127.0.0.1:3128", null, null, connectionType) {
                @Override
                protected void documentOnLoad() {
                    super.documentOnLoad();
                    loaded.countDown();
                }
            };
            view = new ViewBuilder(controller).setDecorated(true).setModalType(View.ModalType.APPLICATION_MODAL)
                    .setOnTop(true).setResizable(false).setTitle("proxy").setViewArea(new Region(0, 0, 520, 300)).build();
            view.onClose(event -> closed.countDown());
            view.show();
            assertTrue(loaded.await(60, TimeUnit.SECONDS));
        }

        void type(String user, String password) {
            view.execute("document.getElementById('proxyAuthentication_userName_input').value='" + user + "';"
                    + "document.getElementById('proxyAuthentication_password_input').value='" + password + "';");
        }

        void click(String id) {
            view.execute("document.getElementById('" + id + "').click();");
        }

        PasswordAuthentication answer() throws InterruptedException {
            assertTrue(closed.await(30, TimeUnit.SECONDS));
            return controller.getPasswordAuthentication();
        }
    }
}
