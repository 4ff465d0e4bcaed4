package zalmeno.crypto.gui.form.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

import stubs.HostStandIns;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;

/**
 * The LDAP search modal (as the encrypt form opens it) against the stand-in directory, run under
 * Xvfb: an entry whose certificate has no KeyUsage is listed and the loading overlay goes away.
 */
class LdapModalControllerTest {

    @TempDir
    Path dir;

    @Test
    void certificateWithoutKeyUsageIsListed() throws Exception {
        // Port 0 lets a free port be chosen, so the actual LDAP port is read back from
        // hosts.ldapUrl below.
        for (String port : new String[] { "stubs.tsaPort", "stubs.rsPort", "stubs.filesPort", "stubs.ldapPort" }) {
            System.setProperty(port, "0");
        }
        try (HostStandIns hosts = HostStandIns.start(dir.resolve("hosts").toFile())) {
            System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.toString());
            System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, hosts.baseFolder().toString());
            ThemeURLStreamHandler.register();
            ClientProperties.load();

            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Name name = new X500Name("CN=Nessun Uso");
            // A self-signed certificate: issuer equals subject and it is signed with its own
            // private key. Its serial is 1 and it is valid from now to 86,400,000 ms (24 hours)
            // later. No extension is added, so it carries no KeyUsage.
            byte[] noKeyUsage = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
                    name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
            try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", URI.create(hosts.ldapUrl).getPort(), HostStandIns.LDAP_READER,
                    HostStandIns.LDAP_READER_PASSWORD)) {
                // The cn is the fiscal code searched below followed by "/1", placed under
                // LDAP_BASE.
                Entry entry = new Entry("cn=NSSSNU80A01H501X/1," + HostStandIns.LDAP_BASE);
                entry.addAttribute("objectClass", "top", "person", "inetOrgPerson");
                // The DER encoding is stored under the ";binary" option of userCertificate.
                entry.addAttribute("userCertificate;binary", noKeyUsage);
                ldap.add(entry);
            }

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
                TextInput probe = new TextInput("ldapTest_probe", new DivContainer("ldapTest_root", "cg_content", view), view);
                new LdapModalController(new DivContainer("ldapTest_host", "cg_overlay", view), null, view, List.of(), true,
                        new ObservableObject<>());
                // Setting value from script fires no key events, so a keyup is dispatched to let
                // the page's keyup handlers see the code before search is clicked.
                view.execute("var f = document.getElementById('ldap_fiscalCodeTextInput'); f.value = 'NSSSNU80A01H501X';"
                        + " f.dispatchEvent(new Event('keyup')); document.getElementById('ldap_search').click();");
                // Evaluates to the text "true" only when row 0 exists and the step container's
                // inline display is 'none'.
                String listedAndDone = "String(!!document.getElementById('ldap_row0')"
                        + " && document.getElementById('ldap_stepContainer').style.display === 'none')";
                // Polls at most 300 times at 100 ms, about 30 seconds, rewriting the probe each
                // round.
                for (int i = 0; i < 300 && !"true".equals(probe.getText()); i++) {
                    Thread.sleep(100);
                    view.execute("document.getElementById('ldapTest_probe').value = " + listedAndDone + ";");
                }
                // Fails if the row never appeared or the overlay stayed visible.
                assertTrue("true".equals(probe.getText()));
            } finally {
                view.close();
            }
        }
    }
}
