/*
 * Builds and maintains an HTML table in a desktop view that lists the files queued for signing,
 * with one row per file showing an icon, the name, an info tooltip and a delete icon, plus
 * editable output names. The constructor lays out the fixed header, the empty-state placeholder
 * and three column containers, then registers an inner controller whose JS-callable methods
 * receive edits and warnings from the page. update rebuilds every row from the shared
 * FilesToSignHandler list. updateExtensions rewrites destination names and extensions from the
 * current signature type and timestamp flag, and the table shows those values only after the next
 * update. fileByInputId links each rendered name input to its file, so edits made in the page
 * reach the right object.
 */
package zalmeno.crypto.gui.signature.tableview;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.models.FilesToSignHandler;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.dom.TimedMessage;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class FilesToSignTable {

    /**
     * Used only to log failures while loading system icons in the background threads.
     */
    private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");
    // Base64Image Trash
    private final static String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
    /**
     * Swapped in and out by the mouseenter and mouseleave listeners on each row's trash icon.
     */
    private final static String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");
    //Base64Image Arrow
    private final static String arrowIcon = ImageHandler.retrieveBase64Image("arrow.png");

    private final DOMElement parentElement;
    private final View view;
    private final String emptyTextMessage;
    /**
     * Run only when a trash click leaves the handler list empty; null means nothing is run.
     */
    private Runnable onEmptyCallback = null;

    /**
     * Chooses between per-file output cells and the single ASiC-E cell in update, and picks the
     * output extension in updateExtensions; defaults to CADES.
     */
    private SignatureType signatureType = SignatureType.CADES;
    /**
     * Shared toast: the constructor positions it and gives it a check image, and
     * showForbiddenCharMessage later moves it and replaces its text.
     */
    private TimedMessage timedMessage;

    /**
     * Shown or hidden opposite the two empty-text containers by showEmptyText and hideEmptyText.
     */
    private DivContainer bodyContent;
    private DivContainer emptyTextDummy;
    private DivContainer emptyTextLabel;
    private DivContainer fileToSignColumn;
    private DivContainer signedFileColumn;
    private DivContainer asicEFileColumn;

    /**
     * Threads created during update to fetch system icons; the list is cleared at the start of
     * each rebuild and refilled.
     */
    private final List<Thread> iconThreads = new ArrayList<>();

    /**
     * Maps the DOM id of each output-name input to the file whose destination name it edits;
     * rebuilt by update and read by updateFileToSignName. In ASiC-E mode it holds one entry, for
     * the handler's ASiC-E file.
     */
    private final Map<String, FileToSign> fileByInputId = new HashMap<>();

    /**
     * When true, updateExtensions appends the TSD extension after the signature type's extension.
     */
    private boolean applyTsd = false;

    private final FilesToSignHandler filesToSignHandler;

    /**
     * The DOM is built top-down (toast, header, body, placeholder, columns), because each element
     * needs its parent to exist; the table starts in the empty state whatever the handler already
     * holds.
     */
    public FilesToSignTable(DOMElement parentElement, String emptyTextMessage, BaseController controller, View view) {
        this.filesToSignHandler = FilesToSignHandler.getInstance();
        this.parentElement = parentElement;
        this.view = view;

        this.emptyTextMessage = emptyTextMessage;
        // ERROR MESSAGE
        this.timedMessage = new TimedMessage("sign_errorTimedMessage", parentElement, view, null);
        // Offsets by half of 250 by 70; for an 800x600 inner view the toast's corner lands at
        // (275, 265).
        timedMessage.setPosition((view.getInnerCurrentWidth() / 2) - 125, (view.getInnerCurrentHeight() / 2) - 35);
        // Duration is in milliseconds, so the toast stays for three seconds.
        timedMessage.setDuration(3000);
        timedMessage.addClass("sign_fileTableBody_errorTimedMessage");

        final Image messageImg = new Image("sign_messageImg", this.timedMessage, view);
        messageImg.setSource(ImageHandler.retrieveBase64Image("toast-check.svg"));
        messageImg.addClass("timedMessage_img");

        // HEAD CONTAINER
        final DivContainer tableHead = new DivContainer("sign_fileTableHead", parentElement, this.view);
        tableHead.addClass("fileTableHead");

        final DivContainer tableHeadCellContainer = new DivContainer("sign_fileTableHead_container", tableHead, this.view);
        tableHeadCellContainer.addClass("fileTableHead_container");
        // DOCUMENTS
        final DivContainer tableHeadCellDocuments = new DivContainer("sign_fileTableHeadCellDocuments", tableHeadCellContainer, this.view);
        tableHeadCellDocuments.addClass("fileTableHeadCell");
        tableHeadCellDocuments.addClass("fileTableHeadLeftCell");
        tableHeadCellDocuments.setInnerHTML(i18n.get("signature_form__step1__select__table_column1_header"));
        // OUTPUT
        final DivContainer tableHeadCellOutput = new DivContainer("sign_fileTableHeadCellOutput", tableHeadCellContainer, this.view);
        tableHeadCellOutput.addClass("fileTableHeadCell");
        tableHeadCellOutput.setInnerHTML(i18n.get("signature_form__files_to_sign_table__output_files"));

        // BODY
        final DivContainer fileTableBody = new DivContainer("sign_fileTableBody", parentElement, this.view);
        fileTableBody.addClass("sign_fileTableBody");

        this.emptyTextDummy = new DivContainer("sign_emptyTextDummy", fileTableBody, this.view);
        this.emptyTextLabel = new DivContainer("sign_emptyText", fileTableBody, this.view);
        emptyTextLabel.addClass("sign_emptyText");
        emptyTextDummy.addClass("sign_emptyTextDummy");

        emptyTextLabel.setInnerHTML(emptyTextMessage);

        // BODY CONTENT
        this.bodyContent = new DivContainer("sign_fileTableBodyContent", fileTableBody, this.view);
        bodyContent.addClass("sign_fileTableBodyContent");

        // CONTENT CONTAINER
        final DivContainer contentContainer = new DivContainer("sign_tableBodyContentContainer", bodyContent, this.view);
        contentContainer.addClass("sign_tableBodyContentContainer");
        // FILETOSIGN COLUMN
        this.fileToSignColumn = new DivContainer("sign_fileToSignColumn", contentContainer, this.view);

        // SIGNEDFILE COLUMN
        this.signedFileColumn = new DivContainer("sign_signedFileColumn", contentContainer, this.view);

        // ASICEFILE COLUMN
        this.asicEFileColumn = new DivContainer("sign_asicEFileColumn", contentContainer, this.view);
        // Stays hidden until an update runs with the ASiC-E signature type.
        this.asicEFileColumn.setVisible(false);

        // Class
        this.fileToSignColumn.addClass("sign_tableColumn");
        this.signedFileColumn.addClass("sign_tableColumn");
        this.asicEFileColumn.addClass("sign_tableColumn");
        this.asicEFileColumn.setStyle("position", "relative");

        // Rows appear only after the first call to update.
        showEmptyText();
        // Created for its side effect of registering with the controller; the instance is not
        // kept.
        new FileToSignTableController(controller, view);
    }

    /**
     * Not triggered by update finding an empty list, only by the trash click handler.
     */
    public void onEmpty(Runnable callback) {
        this.onEmptyCallback = callback;
    }

    /**
     * Does not redraw; takes effect on the next update or updateExtensions.
     */
    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Read only by updateExtensions, so the table changes only after that and a following update.
     */
    public void setApplyTsd(boolean applyTsd) {
        this.applyTsd = applyTsd;
    }

    /**
     * Synchronized so two rebuilds cannot interleave their DOM changes. Buffering starts here, and
     * both exit paths go through refreshLayout, which stops it; an early return that skipped it
     * would leave the view buffered.
     */
    public synchronized void update(boolean readOnly) {
        this.view.startBuffering();
        fileToSignColumn.setInnerHTML("");
        signedFileColumn.setInnerHTML("");
        asicEFileColumn.setInnerHTML("");
        fileByInputId.clear();
        iconThreads.clear();


        // The empty path still calls refreshLayout so the buffering started above is ended.
        if (filesToSignHandler.getList().isEmpty()) {
            showEmptyText();
            refreshLayout();
            return;
        }
        hideEmptyText();

        // Used as the id suffix so every element stays unique; the third file, for example, gets
        // "sign_fileToSignCell_2".
        int rows = 0;
        for (final FileToSign fileToSign : filesToSignHandler.getList()) {
            // FILETOSIGNCELL
            final DivContainer fileToSignCell = new DivContainer("sign_fileToSignCell_" + rows, fileToSignColumn, view);
            fileToSignCell.addClass("sign_fileToSignCell");
            fileToSignCell.addClass("cellContent");
            fileToSignCell.addJavascriptEventListener("resize", "function(evt) {cellResized(\"" + fileToSignCell.getId() + "\");}");

            //ICON
            final Image iconImage = new Image("sign_filesToSignTable_iconFile_" + rows, fileToSignCell, view);
            iconImage.addClass("icon_iconFile");

            // The icon lookup may be slow, so each one runs on its own thread; the threads are
            // only collected here and are started after the layout has been flushed.
            iconThreads.add(
                    new Thread(() -> {
                        try {
                            iconImage.setSource(ImageHandler.retrieveSystemIcon(fileToSign, fileToSign.getName()));
                        } catch (IOException exception) {
                            logger.error(exception.getMessage(), exception);
                        }
                    }));
            //NAME
            final DivContainer fileNameContainer = new DivContainer("sign_filesToSignTable_fileToSignName_" + rows, fileToSignCell, view);
            fileNameContainer.addClass("sign_filesToSignTable_fileToSignName");
            fileNameContainer.setStyle("width", "50px");
            // Escaped because the name is inserted as inner HTML.
            fileNameContainer.setInnerHTML(StringEscapeUtils.escapeHtml4(fileToSign.getName()));

            //TOOLTIP CONTAINER
            final DivContainer tooltipContainer = new DivContainer("sign_filesToSignTable_tooltipDiv_" + rows, fileToSignCell, view);
            tooltipContainer.addClass("sign_filesToSignTable_tooltip");

            final Image infoImage = new Image("sign_filesToSignTable_info_" + rows, tooltipContainer, view);
            infoImage.addClass("icon_info");
            infoImage.setSource(ImageHandler.retrieveBase64Image("info.svg"));

            // If the file attributes cannot be read, the tooltip text stays empty and the row is
            // still built.
            String infoText = "";
            try {
                // The no-argument SimpleDateFormat uses the default locale's date and time
                // pattern.
                final SimpleDateFormat dateFormat = new SimpleDateFormat();
                final BasicFileAttributes attr = Files.readAttributes(fileToSign.toPath(), BasicFileAttributes.class);
                infoText = i18n.get("signature_form__files_to_sign_table__file_tooltip", dateFormat.format(attr.creationTime().toMillis()), dateFormat.format(attr.lastModifiedTime().toMillis()));
            } catch (IOException ignored) {
            }
            // A final copy is needed for the tooltip supplier lambda to capture it.
            final String tooltipText = infoText;

            final SpanContainer tooltipCont = new SpanContainer("tooltipContainer_" + rows, tooltipContainer, this.view);
            final CGTooltip infoTooltip = new CGTooltip("file_tooltip_" + rows, tooltipCont, view, () -> tooltipText);
            infoTooltip.addClass("info_tooltip");

            infoImage.addJavascriptEventListener("mouseover", "function() {showCGTooltip(\"" + infoImage.getId() + "\", \"" + infoTooltip.getId() + "\");}");
            infoImage.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\"" + infoTooltip.getId() + "\");}");

            // Runs the show and hide pair once at build time, leaving the tooltip hidden.
            view.execute("showCGTooltip(\"" + infoImage.getId() + "\", \"" + infoTooltip.getId() + "\");");
            view.execute("hideCGTooltip(\"" + infoTooltip.getId() + "\");");

            //TRASH
            final Image trashIconImg = new Image("sign_filesToSignTable_trash_" + rows, fileToSignCell, view);
            trashIconImg.addClass("icon_trash");
            trashIconImg.setSource(trashIcon);
            trashIconImg.addJavaEventListener(DOMEvent.MOUSEENTER, event -> {
                trashIconImg.setSource(trashHoverIcon);
            }, true);
            trashIconImg.addJavaEventListener(DOMEvent.MOUSELEAVE, event -> {
                trashIconImg.setSource(trashIcon);
            }, true);

            // readOnly is captured when the row is built, so both the cursor and the click guard
            // keep that value until the next update.
            if (readOnly) {
                trashIconImg.setStyle("cursor", "not-allowed");
            }
            trashIconImg.onClick(event -> {
                if (readOnly) {
                    return;
                }
                // Removes the file from the shared list but does not rebuild the rows itself; the
                // table changes here only when the list becomes empty, switching to the
                // placeholder and running the callback.
                filesToSignHandler.remove(fileToSign);
                if (filesToSignHandler.getList().isEmpty()) {
                    showEmptyText();
                    if (onEmptyCallback != null) {
                        onEmptyCallback.run();
                    }
                }
            });
            // Every non-ASiC-E type gets its own output cell per row; visibility is set on each
            // pass, so ASiC-E state left by an earlier rebuild is reversed.
            if (!SignatureType.ASICE.equals(signatureType)) { // PADES XADES CADES
                signedFileColumn.setVisible(true);
                asicEFileColumn.setVisible(false);
                //SIGNEDFILECELL
                final DivContainer signedFileCell = new DivContainer("signedFileCell_" + rows, signedFileColumn, view);
                signedFileCell.addClass("cellContent");

                final Image imgArrow = new Image("sign_fileTableBody_signedFileCell_" + rows + "_arrow", signedFileCell, view);
                imgArrow.addClass("icon_arrow");
                imgArrow.setSource(arrowIcon);

                final String signedNameId = "sign_fileTableBody_signedFileCell_" + rows + "_signedName";
                // The id is registered before the input is created, so updateFileToSignName can
                // match edits sent back from the page.
                fileByInputId.put(signedNameId, fileToSign);
                final TextInput signedName = new TextInput(signedNameId, signedFileCell, view);
                signedName.addClass("cg-textInput");
                signedName.addClass("filesToSignTable_signedName");
                signedName.setText(StringEscapeUtils.escapeHtml4(fileToSign.getDestinationFileName()));
                view.execute("addKeyPressEventListener(\"" + signedNameId + "\");");
                signedName.addJavascriptEventListener("keyup", "function(evt){signedFileNameInputKeyUp(evt);}");

                // The paragraph text comes from a supplier that reads the file's destination
                // extension.
                new Paragraph("sign_fileTableBody_signedFileCell_" + rows + "_fileExtension", signedFileCell, view, () -> StringEscapeUtils.escapeHtml4(fileToSign.getDestinationFileExtension())).addClass("filesToSignTable_extension");
            }
            // Incremented after the row, so when the loop ends rows equals the number of files.
            rows++;
        }

        // ASiC-E gives one output cell for the whole batch, bound to the handler's ASiC-E file;
        // with three files its input id is "sign_fileTableBody_asiceCell_3_signedName".
        if (SignatureType.ASICE.equals(signatureType)) {
            view.execute("set_asicE_height();");
            signedFileColumn.setVisible(false);
            asicEFileColumn.setVisible(true);

            // CONTENT CONTAINER
            final DivContainer asicECellContainer = new DivContainer("sign_fileTableBody_asicECellcontainer", asicEFileColumn, view);
            asicECellContainer.addClass("sign_fileTableBody_asicECellContainer");

            final DivContainer asicECell = new DivContainer("asicCell", asicECellContainer, view);
            asicECell.addClass("sign_asicECellContent");

            final Image imgArrow = new Image("sign_fileTableBody_asiceCell_" + rows + "_arrow", asicECell, view);
            imgArrow.addClass("icon_arrow");
            imgArrow.setSource(arrowIcon);

            final String signedNameId = "sign_fileTableBody_asiceCell_" + rows + "_signedName";
            fileByInputId.put(signedNameId, filesToSignHandler.getAsicEFileToSign());
            final TextInput signedName = new TextInput(signedNameId, asicECell, view);
            signedName.addClass("cg-textInput");
            signedName.addClass("filesToSignTable_signedName");
            signedName.setText(StringEscapeUtils.escapeHtml4(filesToSignHandler.getAsicEFileToSign().getDestinationFileName()));
            view.execute("addKeyPressEventListener(\"" + signedNameId + "\");");
            signedName.addJavascriptEventListener("keyup", "function(evt){signedFileNameInputKeyUp(evt);}");

            new Paragraph("sign_fileTableBody_asiceCell_" + rows + "_fileExtension", asicECell, view, () -> StringEscapeUtils.escapeHtml4(filesToSignHandler.getAsicEFileToSign().getDestinationFileExtension())).addClass("filesToSignTable_extension");
        }

        // The layout is flushed first, so the icon threads update images that are already on
        // screen.
        refreshLayout();
        iconThreads.forEach(Thread::start);
    }

    /**
     * Buffered changes are flushed before the page script recalculates cell widths, which needs
     * the final DOM; Mac also gets an explicit redraw.
     */
    private void refreshLayout() {
        this.view.stopBuffering();
        view.execute("sign_refreshCellWidth();");
        if (Platform.isMac()) {
            view.redraw();
        }
    }

    public void showEmptyText() {
        this.emptyTextLabel.setVisible(true);
        this.emptyTextDummy.setVisible(true);
        this.bodyContent.setVisible(false);
    }

    public void hideEmptyText() {
        this.emptyTextLabel.setVisible(false);
        this.emptyTextDummy.setVisible(false);
        this.bodyContent.setVisible(true);
    }

    /**
     * Rewrites names only for PAdES and XAdES when editable. Every other type restores the
     * original file name if the current destination extension is .pdf or .xml. The extension is
     * then reset for every file, readOnly or not.
     */
    public void updateExtensions(boolean readOnly) {
        for (final FileToSign fileToSign : filesToSignHandler.getList()) {
            if (SignatureType.PADES.equals(signatureType) || SignatureType.XADES.equals(signatureType)) {
                if (!readOnly) {
                    final String name = fileToSign.getDestinationFileName();
                    final String ext = fileToSign.getFileExtension();
                    // A name still ending with the source extension ("report.pdf") loses it and gets
                    // "_signed" ("report_signed"); a name already built or edited by the user is kept
                    // whole.
                    if (!ext.isEmpty() && name.toLowerCase().endsWith(ext.toLowerCase())) {
                        fileToSign.setDestinationFileName(name.substring(0, name.length() - ext.length()) + "_signed");
                    }
                }
            } else {
                final String extension = fileToSign.getDestinationFileExtension();
                // For example, a file that PAdES had set to a .pdf output gets its original name
                // back when the type changes to CAdES.
                if (extension != null && (extension.equalsIgnoreCase(".pdf") || extension.equalsIgnoreCase(".xml"))) {
                    fileToSign.setDestinationFileName(fileToSign.getName());
                }

            }
            // With applyTsd true the result is the type's extension followed by the TSD extension.
            String finalExtension = signatureType.getExtension();
            if (applyTsd) {
                finalExtension += SignatureType.TSD.getExtension();
            }
            fileToSign.setDestinationFileExtension(finalExtension);
        }
    }

    /**
     * Non-static so its page-called methods can reach the table's toast and input map.
     */
    public class FileToSignTableController extends InternalController {

        public FileToSignTableController(BaseController controller, View view) {
            super(controller, view);
        }

        @JSFunction
        public void showForbiddenCharMessage() {
            // Moved higher and further left than in the constructor; for an 800x600 inner view its
            // corner lands at (220, 100).
            timedMessage.setPosition((view.getInnerCurrentWidth() / 2) - 180, view.getInnerCurrentHeight() / 6);
            timedMessage.setInnerHTML(i18n.get("files_table__forbidden_character"));
            timedMessage.show();
        }

        @JSFunction
        public void updateFileToSignName(String cellId, String fileName) {
            // Null or empty values are ignored, so a destination name is never cleared from the
            // page.
            if (cellId == null || cellId.isEmpty() || fileName == null || fileName.isEmpty()) {
                return;
            }
            // Ids missing from the current map are ignored without error.
            final FileToSign fileToSign = fileByInputId.get(cellId);
            if (fileToSign != null) {
                fileToSign.setDestinationFileName(fileName);
            }
        }
    }
}
