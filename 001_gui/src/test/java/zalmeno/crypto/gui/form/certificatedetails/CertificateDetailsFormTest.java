/*
 * Signs a small text into a .p7m with a TestPki user, trusts only that PKI's root in a fresh
 * CertDb, and opens the Verify form in a live view to drive the signer's certificate details by
 * page script. Page state comes back to Java through the probe input via js(), and every wait goes
 * through waitFor. A SecurityManager counts launches of xdg-open to prove the PDS link fires once
 * per click. SWT key events then confirm the Export folder dialog, and the written .cer is
 * compared byte for byte with the signer certificate.
 */
package zalmeno.crypto.gui.form.certificatedetails;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.crypto.gui.MainWindowController;
import zalmeno.crypto.gui.form.verify.VerifyFormController;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.DocumentsToValidate;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

import stubs.TestPki;

/**
 * The certificate details of a verified file's signer, opened from the Verify screen in a real
 * view (run under Xvfb): after another node of the chain and back, the PDS link opens once per
 * click, also after a details row was clicked; Export writes the shown certificate.
 */
class CertificateDetailsFormTest {

    /**
     * Shared with the static helpers and set by openVerifyForm, so click and js work only after it
     * ran.
     */
    private static View view;
    /**
     * Input on the test page whose value carries the results of page expressions back to Java.
     */
    private static TextInput probe;

    @Test
    void pdsLinkOpensOncePerClickAndExportWritesTheCertificate() throws Exception {
        // One temp folder serves as work and base folder, so settings, CertDb and PKI files all
        // live under it.
        Path dir = Files.createTempDirectory("cert-details");
        System.setProperty(ClientProperties.WORK_FOLDER_PROPERTY, dir.toString());
        System.setProperty(ClientProperties.BASE_FOLDER_PROPERTY, dir.toString());
        ThemeURLStreamHandler.register();
        ClientProperties.load();
        TestPki pki = TestPki.loadOrCreate(dir.resolve("pki").toFile(), "http://127.0.0.1:9/crl");
        TestPki.User user = pki.users.get(0);
        // The signer info uses SHA256withRSA with the first user's key and signing certificate.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(user.signKey), user.signCert));
        gen.addCertificates(new JcaCertStore(List.of(user.signCert)));
        // The true argument to generate encapsulates the content, so the .p7m carries the data
        // together with the signer certificate.
        Path p7m = Files.write(dir.resolve("ordine.txt.p7m"),
                gen.generate(new CMSProcessableByteArray("ordine".getBytes(StandardCharsets.UTF_8)), true).getEncoded());
        // Creating the loader makes its CertDb the one getCertDb returns, so the save on the next
        // line writes this file.
        CertDBLoader loader = new CertDBLoader(dir.resolve("certdb.pem").toFile());
        // Only the PKI root is trusted, giving a two-node chain: root, then signer.
        CertDBLoader.getCertDb().save(List.of(pki.root));
        ValidationFacade.setCertDBLoader(loader);
        ValidationFacade.loadValidator();

        // GUIUtils.openUrl starts xdg-open: counted here and refused, so no browser starts.
        AtomicInteger opens = new AtomicInteger();
        // checkPermission allows everything; only checkExec of xdg-open is counted and refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExec(String cmd) {
                // The exception makes the launch fail before any process starts, while the counter
                // still records the attempt.
                if ("xdg-open".equals(cmd)) {
                    opens.incrementAndGet();
                    throw new SecurityException("no browser in tests");
                }
            }
        });
        try {
            openVerifyForm();
            // Adding the file starts its verification; the details control of the first signature
            // appears once that is done.
            DocumentsToValidate.getInstance().addAll(List.of(p7m.toFile()));
            // The id suffix finds the first signature's details control whatever prefix the form
            // gives it.
            waitFor(() -> "true".equals(js("!!document.querySelector('[id$=\"_sig0_details\"]')")));
            view.execute("document.querySelector('[id$=\"_sig0_details\"]').click();");
            String link = "document.querySelector('#cd_generale_detailsinfo_innerDiv .certDetailsUrl')";
            waitFor(() -> "true".equals(js("!!" + link)));
            String firstId = js(link + ".id");

            // The root (no PDS), then the signer again: its box has a new link.
            click("tree_item_0_selection");
            // The root has no PDS, so the general info box is hidden; display none confirms the
            // root is shown.
            waitFor(() -> "none".equals(js("getComputedStyle(document.getElementById('cd_generale_detailsinfo')).display")));
            click("tree_item_1_selection");
            // A different link id shows the box was rebuilt for the signer; it must also be
            // visible before the click.
            waitFor(() -> !firstId.equals(js(link + ".id")) && !"none".equals(js("getComputedStyle(document.getElementById('cd_generale_detailsinfo')).display")));
            view.execute(link + ".click();");
            waitFor(() -> opens.get() == 1);

            // The row clicks come before the second link click, so any handler they added would
            // show up as an extra open.
            click("cd_detailsArea_table_row_0");
            click("cd_detailsArea_table_row_1");
            view.execute(link + ".click();");
            waitFor(() -> opens.get() >= 2);
            // Extra opens could arrive late; the pause lets them happen before checking for
            // exactly two.
            Thread.sleep(1000);
            assertEquals(2, opens.get());
        } finally {
            // Removed in finally so the rest of the JVM runs without the counting manager.
            System.setSecurityManager(null);
        }

        // Export: the folder dialog starts in user.home, an empty folder here; Enter takes it. The
        // dialog's own loop may miss a UI task sent from this thread, so Enter goes on every poll.
        Path out = Files.createDirectory(dir.resolve("export"));
        String home = System.getProperty("user.home");
        System.setProperty("user.home", out.toString());
        click("cd_generale_esporta");
        // The display belongs to the thread named zalmeno-desktop-ui, and the key events are
        // posted to it.
        Display display = Display.findDisplay(Thread.getAllStackTraces().keySet().stream()
                .filter(t -> "zalmeno-desktop-ui".equals(t.getName())).findFirst().get());
        // The same Event object is posted twice, first as a key press and then, with only its type
        // changed, as a key release of Enter.
        Runnable enter = () -> {
            Event key = new Event();
            key.type = SWT.KeyDown;
            key.character = SWT.CR;
            key.keyCode = SWT.CR;
            display.post(key);
            key.type = SWT.KeyUp;
            display.post(key);
        };
        // Each poll queues another Enter until exactly one file is in the export folder.
        waitFor(() -> {
            display.asyncExec(enter);
            return out.toFile().list().length == 1;
        });
        System.setProperty("user.home", home);
        File cer = out.toFile().listFiles()[0];
        assertTrue(cer.getName().endsWith(".cer"), cer.getName());
        // The single file must be a .cer holding the signer certificate's DER encoding byte for
        // byte.
        assertArrayEquals(user.signCert.getEncoded(), Files.readAllBytes(cer.toPath()));
        view.close();
    }

    /** The main window's page with the Verify form drawn into a content container, as its menu entry does. */
    private static void openVerifyForm() throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        // A bare controller on the main window's page; its documentOnLoad only adds the
        // data-cg-content container and signals the latch.
        BaseController window = new BaseController(MainWindowController.PAGE, null) {
            @Override
            protected void documentOnLoad() {
                new DivContainer("main_form_test", "cg_content", view).setAttribute("data-cg-content", "");
                loaded.countDown();
            }
        };
        view = new ViewBuilder(window).build();
        view.show();
        // Waits up to 60 s for the page to load before any element is created in it.
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        // The probe sits in its own div in cg_content, created after load so it exists in the
        // page.
        probe = new TextInput("detailsTest_probe", new DivContainer("detailsTest_root", "cg_content", view), view);
        new VerifyFormController(window, "cg_overlay", MainWindowController.FORM_STYLES).open();
    }

    private static void click(String id) {
        // The id is put between single quotes without escaping, so it must not contain a quote.
        view.execute("document.getElementById('" + id + "').click();");
    }

    /** The value of a page expression, read back through an input of the test page. */
    private static String js(String expression) {
        // String() turns any value, booleans included, into text, which is why callers compare
        // with "true" or "none".
        view.execute("document.getElementById('detailsTest_probe').value=String(" + expression + ");");
        return probe.getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls of 100 ms, about 30 s; the condition runs on each poll, so side effects
        // like posting Enter repeat, and the final assert checks it once more.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
