/*
 * Signs one document twice through SignatureFacade with a CAdES enveloping request and the same
 * card handler. The first run uses the user's card PIN and checks that the written .p7m's signer
 * carries the serial number of the card's "sign" certificate. The second run uses a wrong PIN and
 * checks the error status. Both the work folder and the card folder are set as system properties
 * inside the temporary directory, so the test leaves nothing outside it.
 */
package zalmeno.crypto.gui.functionality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;

import it.actalis.ellips.capi.signature.SignatureMode;
import it.arubapec.ca.pkcs11.card.Card;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;

/**
 * Signs through the smartcard stand-in (the stand-in PKI's card of the first user): the right PIN
 * gives a CAdES file signed by the card's certificate, a wrong one stops with the PIN error 2001.
 */
class CardSignatureTest {

    @TempDir
    Path dir;

    @Test
    void rightPinSignsWrongPinStops() throws Exception {
        System.setProperty("cryptogui.workFolder", dir.resolve("work").toString());
        TestPki.User user = TestPki.loadOrCreate(dir.toFile(), "http://127.0.0.1:9/crl/root.crl").users.get(0);
        System.setProperty("stubs.cards", dir.resolve("cards").toString());
        // Picks the first card whose name starts with the user's fiscal code; get() throws
        // NoSuchElementException when none matches, which fails the test.
        Card card = Card.getCards().stream().filter(c -> c.getName().startsWith(user.fiscalCode)).findFirst().get();
        CardHandler handler = new CardHandler(card, List.of());
        // This is the certificate under alias "sign", the same alias the request signs with, so it
        // is the reference for the signer check below.
        X509Certificate cardCert = handler.getCard().getCertificates().get("sign");
        Files.writeString(dir.resolve("doc.txt"), "da firmare");

        OperationResult<FileToSign> ok = sign(handler.getCard(), user.cardPin, "ok");
        assertEquals(StatusLevel.SUCCESS, ok.getStatus().getLevel());
        // sign() writes into dir/ok, and the output name is the destination name plus the
        // extension: doc.txt + .p7m.
        CMSSignedData p7m = new CMSSignedData(Files.readAllBytes(dir.resolve("ok/doc.txt.p7m")));
        // Only the first signer is read; a new enveloping signature of one file is expected to
        // hold just that one.
        SignerInformation signer = p7m.getSignerInfos().getSigners().iterator().next();
        assertEquals(cardCert.getSerialNumber(), signer.getSID().getSerialNumber());

        // Same card handler but a fresh output folder; Files.createDirectory in sign() would fail
        // on a folder that already exists.
        OperationResult<FileToSign> wrong = sign(handler.getCard(), "0000", "wrong");
        assertEquals(StatusLevel.ERROR, wrong.getStatus().getLevel());
        assertEquals(2001, wrong.getStatus().getErrorCode());
    }

    /**
     * Builds a one-file CAdES enveloping request that uses the card's key store, alias "sign" and
     * pin as the key store password, and writes into the new subfolder outFolder of dir, so each
     * call needs a distinct name.
     */
    @SuppressWarnings("unchecked")
    private OperationResult<FileToSign> sign(Card card, String pin, String outFolder) throws Exception {
        FileToSign file = new FileToSign(dir.resolve("doc.txt").toFile());
        file.setDestinationFileName("doc.txt");
        file.setDestinationFileExtension(".p7m");
        SignatureRequest r = new SignatureRequest();
        r.setSignatureType(SignatureFacade.SignatureType.CADES);
        r.setSignatureMode(SignatureMode.ENVELOPING);
        r.setKeyStore(card.getKeyStore());
        r.setAlias("sign");
        r.setKeyStorePassword(pin);
        r.setFileToSign(List.of(file));
        r.setDestinationFolder(Files.createDirectory(dir.resolve(outFolder)).toFile());
        return SignatureFacade.sign(r);
    }
}
