/*
 * Encrypts each file of a request for a set of recipient certificates, writing every envelope
 * first to a temp file and then moving it to a .p7e-named destination. Each file gets its own
 * Status, and those outcomes are folded into one overall Status, returned with the files and the
 * destination folder.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;

import it.actalis.ellips.capi.cms.encrypt.EncryptionAlgorithm;
import it.actalis.ellips.capi.cms.utils.EncryptionUtils;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.datahandlers.builders.GenericDataHandlerBuilderFacade;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.util.TmpFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

public class EncryptFacade {

    /**
     * Static and not final, so every call of encrypt uses whatever value it holds at the time;
     * AES-256 in CBC mode is its starting value.
     */
    private static EncryptionAlgorithm algorithm = EncryptionAlgorithm.AES256_CBC;

    public static OperationResult encrypt(EncryptRequest request) {
        boolean withError = true;
        boolean withWarning = false;
        Status operationStatus = null;

        try {

            // The certificates are converted once, before any file, and shared by all envelopes. A
            // failure here lands in the outer catch with withError still true, so the result is
            // ERROR and no file gets a status.
            X509Certificate[] certificates = new X509Certificate[request.getCertificates().size()];
            int i = 0;
            for (Certificate currentCer : request.getCertificates()) {
                certificates[i++] = currentCer.getInternalCert();
            }

            // An empty file list leaves withError true, so the overall status is ERROR even though
            // nothing failed.
            for (FileToEncrypt currentFile : request.getFiles()) {
                File parentDestinationFolder = request.getDestinationFolder() == null ? currentFile.getParentFile() : request.getDestinationFolder();
                Status fileStatus = null;
                File tempFile = TmpFileUtils.createTempFile(currentFile.getName(), "tmp");
                try (InputHandler inFile = GenericDataHandlerBuilderFacade.get().setFile(currentFile).buildInput();
                     OutputHandler tmpFile = GenericDataHandlerBuilderFacade.get().setFile(tempFile).setReplace(true).buildOutput()) {
                    EncryptionUtils.encryptSafeEnvelop(inFile, tmpFile, certificates, algorithm);
                    // Unlike in decryption, the destination name is chosen only after the envelope
                    // is written and inside the try, so a failure here is recorded on the file.
                    File destinationFile = FileSystemUtils.renameFilesWithSameName(parentDestinationFolder, currentFile.getName(), ".p7e");
                    // Closed first so the whole envelope is on disk before the move.
                    tmpFile.close();
                    Files.move(tempFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    fileStatus = new Status(StatusLevel.SUCCESS, "");
                    withError = false;
                } catch (Throwable e) {
                    fileStatus = new Status(StatusLevel.ERROR, e);
                    withWarning = true;
                } finally {
                    currentFile.setEncrytpResult(fileStatus);
                    // After a failure the temp file may hold a partial envelope.
                    tempFile.delete();
                }
            }
            // ERROR if no file succeeded, WARNING if some succeeded and some failed, and SUCCESS
            // only if every file succeeded.
            operationStatus = withError ? new Status(StatusLevel.ERROR, "") : withWarning ? new Status(StatusLevel.WARNING, "") : new Status(StatusLevel.SUCCESS, "");
        } catch (Throwable e) {
            StatusLevel statusLevel = StatusLevel.WARNING;

            if (withError) {
                statusLevel = StatusLevel.ERROR;
            }

            operationStatus = new Status(statusLevel, e);
        }

        return new OperationResult<FileToEncrypt>(operationStatus, request.getFiles(), request.getDestinationFolder());

    }

}
