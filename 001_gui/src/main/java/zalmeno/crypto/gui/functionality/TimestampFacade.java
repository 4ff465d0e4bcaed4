/*
 * Timestamps each file of a request, writing either an encoded timestamp response or a TSD into
 * the file's destination. It stops sending files once the service reports an incorrect PIN. Each
 * file gets a Status through setSignResult, and the outcomes are folded into one overall Status.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.model.TimeStampRequest;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;

import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.tsa.TSAUtil;
import it.actalis.ellips.capi.tsa.TSDUtils;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TimestampFacade {

    /**
     * Names the two output kinds and their extensions; mark picks its branch by this type but
     * takes the output name and extension from the file itself.
     */
    public static enum TimestampType {
        TSR(".tsr"), TSD(".tsd");
        private final String extension;

        private TimestampType(String extension) {
            this.extension = extension;
        }

        public final String getExtension() {
            return extension;
        }

    }

    private final static EllipsLogger logger =EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Writes the mark directly to its final file with no temp step, so a failed file's output is
     * deleted when it was created.
     */
    public static OperationResult mark(TimeStampRequest request) throws IOException {
        boolean withError = true;
        boolean withWarning = false;

        // Read once per call; its network configuration is used only by the TSR branch.
        ClientProperties props =  ClientProperties.getInstance();

        Status stopStatus = null;
        for (FileToSign currentFile : request.getFiles()) {
            // After an incorrect PIN the remaining files are not sent; they take its error.
            if (stopStatus != null) {
                currentFile.setSignResult(stopStatus);
                continue;
            }
            File parentDestinationFolder = request.getDestinationFolder() == null ? currentFile.getParentFile() : request.getDestinationFolder();
            // Computed outside the try, so an exception from it is not caught here and leaves this
            // file without a result.
            File destinationFileFinal = FileSystemUtils.renameFilesWithSameName(parentDestinationFolder, currentFile.getDestinationFileName(), currentFile.getDestinationFileExtension());  
            Status signStatus = null;

            try(InputHandler in = DataHandlerBuilder.get().setFile(currentFile).buildInput();
                OutputHandler out = DataHandlerBuilder.get().setFile(destinationFileFinal).setReplace(true).buildOutput()) {

                // Anything other than TSR, null included, takes the TSD branch.
                if(TimestampType.TSR.equals(request.getMarkType())) {
                    // Reads the input through a new stream and writes the encoded response bytes
                    // in a single write.
                    byte[] tsrToEncode = TSAUtil.getMark(in.getInputAsNewStream(), true, request.getTsaData(), props.getNetworkConfig()).getEncoded();
                    out.write(tsrToEncode);
                } else {
                    TSDUtils.createTsd(in, out, request.getTsaData(), currentFile.getName(), "application/pkcs7-mime", ValidationFacade.getValidatorConfig(), false);
                }

                signStatus = new Status(StatusLevel.SUCCESS, "OK");
                withError = false;
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                signStatus = new Status(StatusLevel.ERROR, e);
                withWarning = true;
                // An IOException from this delete is not caught, so it leaves mark, although the
                // finally still records this file's status.
                Files.deleteIfExists(destinationFileFinal.toPath());
                // An incorrect PIN would fail every remaining file, so no further file is sent.
                if (e.getMessage() != null && e.getMessage().endsWith("PIN_INCORRECT")) {
                    stopStatus = signStatus;
                }
            } finally {
                currentFile.setSignResult(signStatus);
            }
        }

        // As in the other facades, an empty file list leaves withError true and gives ERROR. Files
        // skipped after an incorrect PIN add no warning of their own, since the failing file
        // already set it.
        StatusLevel finalStatus = withError ? StatusLevel.ERROR
                : withWarning ? StatusLevel.WARNING : StatusLevel.SUCCESS;

        return new OperationResult(new Status(finalStatus, ""), request.getFiles(), request.getDestinationFolder());
    }

}
