package zalmeno.crypto.gui.encrypt.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.encrypt.model.CertsForEnryptHandler;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.Certificate;
import it.arubapec.ca.pkcs11.card.Card;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;

/**
 * The encrypt form's recipient panels in a real view (run under Xvfb): the certificates of one drop
 * (a folder and a further file, or a file of another kind and a certificate) are all read, and a
 * closed smartcard panel no longer follows the inserted cards.
 */
class EncryptPanelsTest {

    @TempDir
    static Path dir;

    private static TestPki pki;
    private static BaseController window;
    private static View view;
    private static TextInput probe;

    @BeforeAll
    static void open() throws Exception {
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.resolve("work").toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, dir.toString());
        pki = TestPki.loadOrCreate(dir.resolve("pki").toFile(), "http://127.0.0.1:9/crl");
        ThemeURLStreamHandler.register();
        ClientProperties.load();
        CountDownLatch loaded = new CountDownLatch(1);
        window = new BaseController("/zalmeno/crypto/gui/main.html", null) {
            @Override
            protected void documentOnLoad() {
                loaded.countDown();
            }
        };
        view = new ViewBuilder(window).build();
        view.show();
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        probe = new TextInput("encryptTest_probe", new DivContainer("encryptTest_root", "cg_content", view), view);
    }

    @AfterAll
    static void close() {
        view.close();
    }

    @Test
    void everyCertificateOfADropIsRead() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("folder"));
        Path mario = Files.write(folder.resolve("mario.cer"), pki.users.get(0).encCert.getEncoded());
        Path anna = Files.write(dir.resolve("anna.cer"), pki.users.get(1).encCert.getEncoded());
        Path note = Files.writeString(dir.resolve("note.txt"), "nota");
        CertsForEnryptHandler certs = CertsForEnryptHandler.getInstance();
        new EncryptOperationPanel(new DivContainer("encryptTest_host", "cg_overlay", view), view, window, new EncryptRequest());

        // A folder and a certificate file: both recipients.
        drop(folder, anna);
        waitFor(() -> !certs.getList().isEmpty());
        assertEquals(2, certs.getList().size());
        assertTrue(certs.contains(new Certificate(pki.users.get(0).encCert)));

        // A text file first: the "some files were not certificates" alert, then the certificate.
        certs.clear();
        drop(note, mario);
        waitFor(() -> "true".equals(js("!!document.getElementById('alertInvalidFormatSomeEncrypt_alert')"
                + " || !!document.getElementById('alertInvalidFormatAllEncrypt_alert')")));
        view.execute("document.getElementById('alertInvalidFormatSomeEncrypt_alertSecondaryBtn').click();");
        waitFor(() -> certs.contains(new Certificate(pki.users.get(0).encCert)));
    }

    @Test
    void closedSmartcardPanelNoLongerFollowsTheCards() throws Exception {
        System.setProperty("stubs.cards", dir.resolve("pki/cards").toString());
        TestPki.User user = pki.users.get(0);
        Card card = Card.getCards().stream().filter(c -> c.getName().startsWith(user.fiscalCode)).findFirst().get();
        List<CardHandler> inserted = List.of(new CardHandler(card,
                List.of(new CardSigner(card, "sign", new ValidatedCertificate(new Certificate(user.signCert))))));
        EncryptSmartcardPanel panel = new EncryptSmartcardPanel(new DivContainer("smartcardTest_host", "cg_overlay", view), view);
        String notFoundShown = "document.getElementById('crypt_CryptSmartCardPanel_DeviceNotFoundArea').style.display !== 'none'";

        // The open panel lists the inserted card; once closed, a card removal reaches it no more.
        waitFor(() -> {
            CardCertificateListHandler.getInstance().reset(inserted);
            return "false".equals(js(notFoundShown));
        });
        panel.close();
        CardCertificateListHandler.getInstance().reset(List.of());
        assertEquals("false", js(notFoundShown));
    }

    /** The files as the page hands a drop on the window to the toolkit. */
    private static void drop(Path... files) {
        StringBuilder uris = new StringBuilder();
        for (Path file : files) {
            uris.append(uris.length() == 0 ? "" : "\\n").append(file.toUri());
        }
        view.execute("__cgDrop('" + uris + "');");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        view.execute("document.getElementById('encryptTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
