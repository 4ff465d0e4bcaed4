/*
 * Decrypts envelope files with a token, and separately reads an envelope's recipients so files can
 * be grouped by recipient. decrypt checks the request, then decrypts each file into a temp file
 * and moves it to a .dec-named destination. It records a Status on each file and folds those
 * outcomes into one overall Status. makeCertificateMap gets each file's recipients through
 * buildRecipientList, which labels them with buildCertificateLabel, and indexes the files by those
 * strings. buildSoftToken builds a software token from a key file and PIN.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.DecryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;

import it.actalis.ellips.capi.cms.utils.EncryptionUtils;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pkcs7.StreamEncryptedEnvelope;
import it.actalis.ellips.capi.provider.SoftToken;
import it.actalis.ellips.capi.util.RFC4519InternalStyle;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;

public class DecryptFacade {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static OperationResult decrypt(DecryptRequest request) {
        // withError starts true and is cleared by the first successful file, while withWarning is
        // set by any failed one. With three files of which one fails, the result is WARNING; with
        // all three failing, it is ERROR.
        boolean withError = true;
        boolean withWarning = false;
        // Checked before the token, so an empty list with no token reports Nothing to Decrypt. The
        // list, possibly null, is passed through into the result.
        if (request.getFiles() == null || request.getFiles().isEmpty()) {
            logger.error("List of files to decrypt is null or empty");
            return new OperationResult<FileToEncrypt>(new Status(StatusLevel.ERROR, "Nothing to Decrypt"), request.getFiles(), request.getDestinationFolder());
        }
        if(request.getToken() == null) {
            logger.error("No Token Selected");
            return new OperationResult<FileToEncrypt>(new Status(StatusLevel.ERROR, "No Token Selected"), request.getFiles(), request.getDestinationFolder());
        }

        Status operationStatus = null;
        try {
            for (FileToEncrypt currentFile : request.getFiles()) {
                File parentDestinationFolder = request.getDestinationFolder() == null ? currentFile.getParentFile() : request.getDestinationFolder();
                Status fileStatus = null;
                // Chosen outside the inner try, so an exception here or from createTempFile skips
                // the finally and leaves this file without a result. It also ends the loop through
                // the outer catch.
                File destinationFile = FileSystemUtils.renameFilesWithSameName(
					parentDestinationFolder, currentFile.getName(), ".dec");
	            File tempFile = TmpFileUtils.createTempFile(currentFile.getName(), "tmp");
	            try(InputHandler inFile = DataHandlerBuilder.get().setFile(currentFile).buildInput();
					OutputHandler tmpFile = DataHandlerBuilder.get().setFile(tempFile).setReplace(true).buildOutput()) {
	                // A false return counts as a per-file failure with code 3103 rather than an
	                // exception, and the file's absolute path goes into the message.
	                if(EncryptionUtils.decryptSafeEnvelop(inFile, tmpFile, request.getToken())) {
	                    // Closed first so the whole plaintext is on disk before the move.
	                    tmpFile.close();
	                    // REPLACE_EXISTING lets the move overwrite a file already at the
	                    // destination path; after a successful move, the delete in finally finds
	                    // nothing at the temp path.
	                    Files.move(tempFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	                    fileStatus = new Status(StatusLevel.SUCCESS, "");
	                    withError = false;
	                } else {
	                    fileStatus = new Status(StatusLevel.ERROR, "Impossibile decifrare il file " + currentFile.getAbsolutePath(), 3103);
	                    withWarning = true;
	                }
	            } catch (Throwable e) {
	                fileStatus = new Status(StatusLevel.ERROR, e);
	                withWarning = true;
	            } finally {
	                currentFile.setEncrytpResult(fileStatus);
	                // After a failure the temp file may hold partial plaintext.
	                tempFile.delete();
	            }
            }

            operationStatus = withError ?
                new Status(StatusLevel.ERROR, "") :
                withWarning ?
                    new Status(StatusLevel.WARNING, "") :
                    new Status(StatusLevel.SUCCESS, "");
        } catch (Throwable e) {
            StatusLevel statusLevel = StatusLevel.WARNING;

            if(withError) {
                statusLevel = StatusLevel.ERROR;
            }

            operationStatus = new Status(statusLevel, e);
        }

        return new OperationResult<FileToEncrypt>(operationStatus, request.getFiles(), request.getDestinationFolder());
    }


    /**
     * Returns one string per recipient, the map key and the label joined by a bar. The recipients
     * are read while the stream is open, and an empty map is thrown as a plain Throwable.
     */
    private static List<String> buildRecipientList(FileToEncrypt file, String smartCardSeparator, int labelSize) throws Throwable {
        Map<String, X500Name> recipients;
        try(FileInputStream fileInputStream = new FileInputStream(file)) {
            StreamEncryptedEnvelope envelope = new StreamEncryptedEnvelope(fileInputStream);
            recipients = envelope.listRecipients();
        }

        if (recipients.isEmpty()) {
            throw new Throwable("No recipients found");
        }

        List<String> retval = new ArrayList<String>();


        for (Map.Entry<String, X500Name> recipInfo : recipients.entrySet()) {
            retval.add(recipInfo.getKey() + "|" + buildCertificateLabel(recipInfo.getValue(), smartCardSeparator, labelSize));
        }

        return retval;
    }

    /**
     * With no non-empty O, the label stays empty even if a CN exists, and OU is appended only to a
     * non-empty label that still fits. For example, CN Test CA, O Example Org, OU Unit, separator
     * comma and size 100 give Test CA , Example Org , Unit, which is 28 characters.
     */
    private static String buildCertificateLabel(X500Name issuer, String smartCardSeparator, int labelSize) {
        String alias = "";

        String cn = "";
        String org = null;
        String ou = null;

        if (issuer == null) {
            return alias;
        }

        try {
            String issuerStr = RFC4519InternalStyle.INSTANCE.toString(issuer);
            for (String item : issuerStr.split(",")) {
                String lowerItem = item.toLowerCase();

                if (lowerItem.startsWith("cn=") || lowerItem.startsWith("o=") || lowerItem.startsWith("ou=")) {
                    String[] parts = item.split("=");

                    // Items pass the prefix test in lowercase, but the switch compares the key as
                    // written, and only the text between the first and second equals sign is kept.
                    switch (parts[0]) {
                        case "cn":
                            cn = parts[1];
                            break;
                        case "ou":
                            ou = parts[1];
                            break;
                        case "o":
                            org = parts[1];
                            break;
                        default:
                            break;
                    }
                }
            }


            if (org != null && !org.isEmpty()) {
                alias = cn + " " + smartCardSeparator + " " + org;
            }

            // Truncation happens before OU is considered, and a truncated label is returned at
            // once without OU.
            if (alias.length() > labelSize) {
                return alias.substring(0, labelSize);
            }


            //aggiungo OU alla stringa, se con OU si supera labelSize caratteri
            //non viene aggiunto

            if (ou != null && !ou.isEmpty() && !alias.isEmpty()) {
                String tempString = alias + " " + smartCardSeparator + " " + ou;
                if (tempString.length() <= labelSize) {
                    alias = tempString;
                }
            }

            return alias;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return alias;
        }
    }

    /**
     * Uses a comma separator and a 100-character limit; a file with two recipients appears in two
     * lists, and one unreadable file, or one with no recipients, aborts the whole map.
     */
    public static HashMap<String, List<FileToEncrypt>> makeCertificateMap(List<FileToEncrypt> parametersList) throws Throwable {
        HashMap<String, List<FileToEncrypt>> retval = new HashMap<String, List<FileToEncrypt>>();
        for (FileToEncrypt file : parametersList) {
            List<String> certificates = buildRecipientList(file, ",", 100);
            for (String cert : certificates) {

                if (!retval.containsKey(cert)) {
                    retval.put(cert, new ArrayList<FileToEncrypt>());
                }

                retval.get(cert).add(file);
            }
        }

        return retval;
    }

    /**
     * The stream is closed once the constructor returns or fails; IO and CAPI failures go to the
     * caller.
     */
    public static TokenSpi buildSoftToken(String p12Path, String pin) throws IOException, CapiException {

        try (FileInputStream istream = new FileInputStream(p12Path)) {
            return new SoftToken(istream, pin);

        }
    }

}
