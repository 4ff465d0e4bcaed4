/*
 * Shows the files queued for encryption as a column inside a View, with a localized head and one
 * row per file. The constructor builds the head, the placeholder and the row container, and starts
 * with the placeholder showing. The caller drives the content through update, which rebuilds every
 * row. A row shows the system icon, the name, a tooltip with the file dates, and a trash icon that
 * removes the file through the shared FilesToEncryptHandler. An optional callback runs when a
 * removal leaves the list empty.
 */
package zalmeno.crypto.gui.encrypt.tableview;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.encrypt.model.FilesToEncryptHandler;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.SpanContainer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class FilesToEncryptColumn {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");

    private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
    private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");

    private final DOMElement parentElement;
    private final View view;

    private final String emptyTextMessage;

    /**
     * Optional callback, replaced by each call to onEmpty. It runs only from a trash click that
     * leaves the update list empty.
     */
    private Runnable emptyListener = null;

    private DivContainer fileColumnBody;
    private DivContainer fileColumnBodyContent;
    private DivContainer emptyTextDummy;
    private DivContainer emptyText;
    private DivContainer fileToCryptColumn;

    /**
     * Shared singleton; the trash icons remove files from it, while rows are built only from the
     * list passed to update.
     */
    private final FilesToEncryptHandler filesHandler = FilesToEncryptHandler.getInstance();

    public FilesToEncryptColumn(final DOMElement filesToEncryptContainer, final String emptyTextMessage, final View view) {
        parentElement = filesToEncryptContainer;
        this.view = view;
        this.emptyTextMessage = emptyTextMessage;

        // head
        final DivContainer headTh = new DivContainer("crypt_fileColumnHead", parentElement, view);
        headTh.addClass("fileColumnHead");

        final DivContainer headContainer = new DivContainer("crypt_fileColumnHead_container", headTh, view);
        headContainer.addClass("fileColumnHead_container");

        final DivContainer fullWidthDocument = new DivContainer("crypt_fileColumnHeadCellDocuments", headContainer, view);
        fullWidthDocument.addClass("fileColumnHeadCell");
        fullWidthDocument.setInnerHTML(i18n.get("encrypt_form__step1__select__table_column1_header"));

        // body
        fileColumnBody = new DivContainer("crypt_fileColumnBody", parentElement, view);
        fileColumnBody.addClass("fileColumnBody");

        // The dummy and the message form the placeholder shown while there are no files, toggled
        // opposite to fileColumnBodyContent.
        emptyTextDummy = new DivContainer("crypt_emptyTextDummy", fileColumnBody, view);
        emptyText = new DivContainer("crypt_emptyText", fileColumnBody, view);
        emptyText.addClass("crypt_emptyText");
        emptyTextDummy.addClass("crypt_emptyTextDummy");
        emptyText.setInnerHTML(this.emptyTextMessage);

        fileColumnBodyContent = new DivContainer("crypt_fileColumnBodyContent", fileColumnBody, view);
        fileColumnBodyContent.addClass("fileColumnBodyContent");

        fileToCryptColumn = new DivContainer("crypt_fileToCryptColumn", fileColumnBodyContent, view);

        // No rows exist yet, so the column opens with the placeholder until the first non-empty
        // update.
        showEmptyText();

    }

    public void onEmpty(Runnable callback) {
        emptyListener = callback;
    }

    /**
     * Rebuilds every row from list. When readOnly is true, the trash icons show a not-allowed
     * cursor and ignore clicks. The placeholder is shown for an empty list and hidden as soon as a
     * row is built.
     */
    public synchronized void update(boolean readOnly, final List<FileToEncrypt> list) {
        // Starts the buffered rebuild; it is paired with stopBuffering after all rows and scripts
        // are queued.
        view.startBuffering();

        fileToCryptColumn.setInnerHTML("");

        // An empty list leaves the container cleared with the placeholder visible. A non-empty
        // list hides the placeholder when its first row is built.
        if (list.isEmpty()) {
            showEmptyText();
        }

        int idx = 0;
        for (FileToEncrypt file : list) {
            hideEmptyText();

            // The idx suffix keeps element ids unique per row. The resize handler passes this
            // cell's id to the page's cellResized function.
            DivContainer cellDiv = new DivContainer("crypt_fileToCryptCell_" + idx, fileToCryptColumn, view);
            cellDiv.addClass("cellContent");
            cellDiv.addJavascriptEventListener("resize", "function(evt) {cellResized(\"" + cellDiv.getId() + "\");}");

            final Image iconFile = new Image("crypt_filesToCryptColumn_iconFile_" + idx, cellDiv, view);
            iconFile.addClass("icon_iconFile");
            // If the system icon cannot be read, the error is logged and the row is still built,
            // with the icon left without a source.
            try {
                iconFile.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }

            final DivContainer fileName = new DivContainer("crypt_filesToCryptColumn_fileToCryptName_" + idx, cellDiv, view);
            fileName.addClass("crypt_filesToCryptColumn_fileToCryptName");
            fileName.addClass("cg-arialText");
            String displayName = file.getName();
            // Longer names are cut and marked: an 80-character name shows its first 75 characters
            // followed by "...", 78 in all.
            if (displayName.length() > 75) {
                displayName = displayName.substring(0, 75) + "...";
            }
            fileName.setInnerHTML(StringEscapeUtils.escapeHtml4(displayName));

            String tooltipText;
            try {
                // Creation and last-modified times are formatted with SimpleDateFormat's default
                // pattern for the default locale. If the attributes cannot be read, the tooltip
                // text is empty.
                SimpleDateFormat sdf = new SimpleDateFormat();
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                tooltipText = i18n.get("encrypt_form__files_to_crypt_table__file_tooltip", sdf.format(attr.creationTime().toMillis()),
                        sdf.format(attr.lastModifiedTime().toMillis()));
            } catch (IOException e) {
                tooltipText = "";
            }
            // The lambda passed to CGTooltip needs an effectively final value, so the result of
            // the try block is copied here.
            final String tooltipContent = tooltipText;

            final DivContainer tooltipDiv = new DivContainer("crypt_filesToCryptColumn_tooltipDiv_" + idx, cellDiv, view);
            tooltipDiv.addClass("filesToCryptColumn_tooltip");

            final Image infoIcon = new Image("crypt_filesToCryptColumn_info_" + idx, tooltipDiv, view);
            infoIcon.addClass("filesToDecryptColumn_info");
            infoIcon.setSource(ImageHandler.retrieveBase64Image("info.svg"));

            final SpanContainer spanTooltipContainer = new SpanContainer("encrypt_tooltipContainer_" + idx, tooltipDiv, view);
            final CGTooltip tooltip = new CGTooltip("encrypt_tooltip_" + idx, spanTooltipContainer, view, () -> tooltipContent);
            tooltip.addClass("info_tooltip");

            // Hovering the info icon shows this row's tooltip next to it; leaving the icon hides
            // the tooltip again.
            infoIcon.addJavascriptEventListener("mouseover",
                    "function() {showCGTooltip(\"" + infoIcon.getId() + "\", \"" + tooltip.getId() + "\");}");
            infoIcon.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\"" + tooltip.getId() + "\");}");

            // Shows and then hides the tooltip once at build time, so it ends hidden until the
            // first hover.
            view.execute("showCGTooltip(\"" + infoIcon.getId() + "\", \"" + tooltip.getId() + "\");");
            view.execute("hideCGTooltip(\"" + tooltip.getId() + "\");");

            final Image trashIcon = new Image("crypt_filesToCryptColumn_trash_" + idx, cellDiv, view);
            trashIcon.addClass("icon_trash");
            trashIcon.setSource(FilesToEncryptColumn.trashIcon);
            trashIcon.addJavaEventListener(DOMEvent.MOUSEENTER, ui -> trashIcon.setSource(FilesToEncryptColumn.trashHoverIcon), true);
            trashIcon.addJavaEventListener(DOMEvent.MOUSELEAVE, ui -> trashIcon.setSource(FilesToEncryptColumn.trashIcon), true);
            // In read-only mode, the icon keeps its hover images but shows a not-allowed cursor,
            // and the click handler below does nothing.
            if (readOnly) {
                trashIcon.setStyle("cursor", "not-allowed");
            }
            // readOnly and list are captured when the row is built. After the removal, the
            // placeholder and the empty callback fire only if that same list is now empty.
            trashIcon.onClick(evt -> {
                if (!readOnly) {
                    filesHandler.remove(file);
                    if (list.isEmpty()) {
                        showEmptyText();
                        if (emptyListener != null) {
                            emptyListener.run();
                        }
                    }
                }
            });
            ++idx;
        }
        // Runs once after all rows are built, so it sees every tooltip element.
        view.execute("encrypt_loadTooltip();");

        view.stopBuffering();
        // refreshCellWidth runs after buffering stops, once the new rows are in place; Mac also
        // gets an explicit redraw.
        view.execute("refreshCellWidth()");
        if (Platform.isMac()) {
            view.redraw();
        }
    }

    public void showEmptyText() {
        emptyText.setVisible(true);
        emptyTextDummy.setVisible(true);
        fileColumnBodyContent.setVisible(false);
    }

    public void hideEmptyText() {
        emptyText.setVisible(false);
        emptyTextDummy.setVisible(false);
        fileColumnBodyContent.setVisible(true);
    }

}
