/*
 * Builds and maintains a two-column table in a desktop DOM view for the files queued for
 * timestamping. The left column shows each file with its icon, its name, an info tooltip with
 * creation and modification times, and a trash icon; the right column holds an editable output
 * name and the output extension. update rebuilds every row from the shared FilesToMarkHandler list
 * and records each output-name input id against its file in filesByInputId. The inner controller's
 * JS-callable methods use that map to write typed names back to the files, and show a
 * forbidden-character message. The constructor must run first, because it creates the columns and
 * placeholder that update and the visibility methods use.
 */
package zalmeno.crypto.gui.timestamp.tableview;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.functionality.TimestampFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.timestamp.models.FilesToMarkHandler;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class FilesToMarkTable {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/timestamp/i18n/i18n");
	/**
	 * Both trash images are loaded once for all instances; each row's trash icon swaps between
	 * them on mouse enter and leave.
	 */
	private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
	private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");

	private final DOMElement parentElement;
	private final View view;
	private DivContainer bodyContent;
	/**
	 * The dummy and the placeholder text are always shown or hidden together, and always opposite
	 * to bodyContent.
	 */
	private DivContainer emptyTextDummy;
	private DivContainer emptyTextContainer;
	private DivContainer fileToSignColumn;
	private DivContainer signedFileColumn;
	private TimedMessage errorMessage;

	/**
	 * Keys are the output-name input ids built in update from the row index, such as
	 * "timestamp_fileTableBody_signedFileCell_0_signedName". The map is cleared and refilled on
	 * every update, so row 0 of a new list reuses row 0's key.
	 */
	private final Map<String, FileToSign> filesByInputId = new HashMap<>();

	private final String emptyText;
	private final FilesToMarkHandler filesHandler = FilesToMarkHandler.getInstance();
	/**
	 * Stays null until onEmpty is called; a null handler is simply skipped when the list empties.
	 */
	private Runnable emptyHandler = null;
	/**
	 * Read only by updateExtensions, which copies this type's extension into every queued file.
	 */
	private TimestampFacade.TimestampType timestampType = TimestampFacade.TimestampType.TSD;

	public FilesToMarkTable(DOMElement parentElement, String emptyText, View view, BaseController controller) {
		this.parentElement = parentElement;
		this.view = view;
		this.emptyText = emptyText;

		this.errorMessage = new TimedMessage("mark_errorTimedMessage", parentElement, view, null);
		// Centres the message using offsets of 125 and 35; for an 800x600 view it lands at 275,
		// 265. showForbiddenCharMessageMark repositions it before showing.
		this.errorMessage.setPosition(view.getInnerCurrentWidth() / 2 - 125, view.getInnerCurrentHeight() / 2 - 35);
		this.errorMessage.setDuration(3000);
		this.errorMessage.addClass("mark_fileTableBody_errorTimedMessage");

		Image messageImage = new Image("mark_messageImg", this.errorMessage, this.view);
		messageImage.setSource(ImageHandler.retrieveBase64Image("toast-check.svg"));
		messageImage.addClass("timedMessage_img");

		DivContainer tableHead = new DivContainer("timestamp_fileTableHead", parentElement, view);
		tableHead.addClass("fileTableHead");

		DivContainer tableHeadContainer = new DivContainer("timestamp_fileTableHead_container", tableHead, view);
		tableHeadContainer.addClass("fileTableHead_container");

		DivContainer documentsHeadContainer = new DivContainer("timestamp_fileTableHeadCellDocuments", tableHeadContainer, view);
		documentsHeadContainer.addClass("fileTableHeadCell");
		documentsHeadContainer.addClass("fileTableHeadLeftCell");
		documentsHeadContainer.setInnerHTML("Documenti da marcare");

		DivContainer outputHeadContainer = new DivContainer("timestamp_fileTableHeadCellOutput", tableHeadContainer, view);
		outputHeadContainer.addClass("fileTableHeadCell");
		outputHeadContainer.setInnerHTML("Output");

		DivContainer body = new DivContainer("timestamp_fileTableBody", parentElement, view);
		body.addClass("timestamp_fileTableBody");

		this.emptyTextDummy = new DivContainer("timestamp_emptyTextDummy", body, this.view);
		this.emptyTextContainer = new DivContainer("timestamp_emptyText", body, this.view);

		this.emptyTextContainer.addClass("timestamp_emptyText");
		this.emptyTextDummy.addClass("timestamp_emptyTextDummy");

		this.emptyTextContainer.setInnerHTML(this.emptyText);

		this.bodyContent = new DivContainer("timestamp_fileTableBodyContent", body, this.view);
		this.bodyContent.addClass("timestamp_fileTableBodyContent");
		DivContainer tableWidget = new DivContainer("timestamp_tableBodyContentContainer", this.bodyContent, this.view);
		tableWidget.addClass("timestamp_tableBodyContentContainer");

		this.fileToSignColumn = new DivContainer("timestamp_fileToSignColumn", tableWidget, this.view);
		this.signedFileColumn = new DivContainer("timestamp_signedFileColumn", tableWidget, this.view);
		this.fileToSignColumn.addClass("timestamp_tableColumn");
		this.signedFileColumn.addClass("timestamp_tableColumn");

		// The table starts in its empty state until update finds files.
		this.showEmptyText();

		// The controller is not stored in a field; its JSFunction methods reach this table's
		// message and input-id map through the inner-class reference.
		new FileToMarkTableController(controller, view);

	}

	/**
	 * The handler runs only from a trash click that leaves the list empty, never from update.
	 */
	public void onEmpty(Runnable handler) {
		this.emptyHandler = handler;
	}

	public void setTimestampType(TimestampFacade.TimestampType type) {
		this.timestampType = type;
	}

	/**
	 * Rebuilds the whole table inside a view buffer: both columns and the id map are emptied, then
	 * one row pair is created per file, numbered from 0. readOnly disables removal but keeps the
	 * rows shown.
	 */
	public synchronized void update(boolean readOnly) {
		/*
		 * Update the table
		 */
		this.view.startBuffering();
		this.fileToSignColumn.setInnerHTML("");
		this.signedFileColumn.setInnerHTML("");
		this.filesByInputId.clear();

		// With files present, the loop hides the placeholder instead, once per row.
		if (this.filesHandler.getFileList().isEmpty()) {
			this.showEmptyText();
		}

		int numRow = 0;
		for (final FileToSign file : this.filesHandler.getFileList()) {
			this.hideEmptyText();

			/*
			 * File to sign table
			 */
			DivContainer filesToSignCell = new DivContainer("timestamp_fileToSignCell_" + numRow, this.fileToSignColumn, this.view);
			filesToSignCell.addClass("timestamp_fileToSignCell");
			filesToSignCell.addClass("cellContent");
			filesToSignCell.addJavascriptEventListener("resize", "function(evt) {cellResized(\"" + filesToSignCell.getId() + "\");}");

			/*
			 * Icon + name text
			 */
			Image iconFile = new Image("timestamp_filesToSignTable_iconFile_" + numRow, filesToSignCell, this.view);
			iconFile.addClass("icon_iconFile");

			// A failed icon lookup is logged and the row is still built, without an icon.
			try {
				iconFile.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}

			DivContainer fileName = new DivContainer("timestamp_filesToSignTable_fileToSignName_" + numRow, filesToSignCell, this.view);
			fileName.addClass("timestamp_filesToSignTable_fileToSignName");
			fileName.setStyle("width", "50px");
			// The name goes into innerHTML, so it is HTML-escaped first.
			fileName.setInnerHTML(StringEscapeUtils.escapeHtml4(file.getName()));

			/*
			 * Tooltip
			 */
			String tooltipText = "";
			try {
				// The dates use SimpleDateFormat's default pattern for the default locale. If the
				// attributes cannot be read, the tooltip text stays empty.
				SimpleDateFormat sdf = new SimpleDateFormat();
				BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

				tooltipText = FilesToMarkTable.i18n.get(
					"timestamp_form__files_to_sign_table__file_tooltip",
					sdf.format(fileAttributes.creationTime().toMillis()),
					sdf.format(fileAttributes.lastModifiedTime().toMillis())
				);
			} catch (IOException ex) {
				// Do nothing
			}
			// The tooltip lambda needs an effectively final copy of the text.
			final String finalTooltipText = tooltipText;

			DivContainer infoTooltipContainer = new DivContainer("timestamp_filesToSignTable_tooltipDiv_" + numRow, filesToSignCell, this.view);
			infoTooltipContainer.addClass("timestamp_filesToSignTable_tooltip");

			Image info = new Image("timestamp_filesToSignTable_info_" + numRow, infoTooltipContainer, this.view);
			info.addClass("icon_info");
			info.setSource(ImageHandler.retrieveBase64Image("info.svg"));

			SpanContainer tooltipTextContainer = new SpanContainer("mark_tooltipContainer_" + numRow, infoTooltipContainer, view);

			CGTooltip infoTooltip = new CGTooltip("mark_tooltip_" + numRow, tooltipTextContainer, this.view, () -> finalTooltipText);
			infoTooltip.addClass("info_tooltip");

			info.addJavascriptEventListener("mouseover", "function() {showCGTooltip(\"" + info.getId() + "\", \"" + infoTooltip.getId() + "\");}");
			info.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\"" + infoTooltip.getId() + "\");}");

			this.view.execute("showCGTooltip(\"" + info.getId() + "\", \"" + infoTooltip.getId() + "\");");
			this.view.execute("hideCGTooltip(\"" + infoTooltip.getId() + "\");");

			Image trashIconImg = new Image("icon_trash_" + numRow, filesToSignCell, view);
			trashIconImg.addClass("icon_trash");
			trashIconImg.setSource(trashIcon);
			trashIconImg.addJavaEventListener(DOMEvent.MOUSEENTER, event -> trashIconImg.setSource(trashHoverIcon), true);
			trashIconImg.addJavaEventListener(DOMEvent.MOUSELEAVE, event -> trashIconImg.setSource(trashIcon), true);

			// In read-only mode only the cursor changes here; hover swapping still works and the
			// click handler below ignores the click.
			if (readOnly) {
				trashIconImg.setStyle("cursor", "not-allowed");
			}

			// A click removes the file through the shared handler. If that leaves the list empty,
			// the placeholder is shown and emptyHandler runs.
			trashIconImg.onClick(
				event -> {
					if (!readOnly) {
						this.filesHandler.remove(file);
						if (this.filesHandler.getFileList().isEmpty()) {
							this.showEmptyText();
							if (this.emptyHandler != null) {
								this.emptyHandler.run();
							}
						}
					}
				}
			);

			/*
			 * File marked table
			 */
			this.signedFileColumn.setVisible(true);
			DivContainer signedFileCell = new DivContainer("markedFileCell_" + numRow, this.signedFileColumn, this.view);
			signedFileCell.addClass("cellContent");
			Image arrowImage = new Image("timestamp_fileTableBody_signedFileCell_" + numRow + "_arrow", signedFileCell, this.view);
			arrowImage.addClass("icon_arrow");
			arrowImage.setSource(ImageHandler.retrieveBase64Image("arrow.png"));

			// The file is registered under the input's id before the input exists, so
			// updateFileToMarkName can map edits from this input back to the file.
			String id = "timestamp_fileTableBody_signedFileCell_" + numRow + "_signedName";
			this.filesByInputId.put(id, file);

			TextInput signedName = new TextInput(id, signedFileCell, this.view);
			signedName.addClass("cg-textInput");
			signedName.addClass("filesToSignTable_signedName");
			signedName.setText(StringEscapeUtils.escapeHtml4(file.getDestinationFileName()));
			// The page-side script attaches its listener by this id, so the input must already
			// exist in the view.
			this.view.execute("addMarkedFileNameEventListener(\"" + id + "\");");
			signedName.addJavascriptEventListener("keyup", "function(evt){markedFileNameInputKeyUp(evt);}");

			// The supplier reads the file's destination extension rather than a fixed string, so
			// it reflects what updateExtensions last set.
			Paragraph signedFileExtension = new Paragraph(
				"timestamp_fileTableBody_signedFileCell_" + numRow + "_fileExtension",
				signedFileCell,
				this.view,
				() -> StringEscapeUtils.escapeHtml4(file.getDestinationFileExtension())
			);

			signedFileExtension.addClass("filesToSignTable_extension");

			numRow++;
		}

		this.view.execute("timestamp_loadTooltip();");

		// Buffering stops before the cell widths are refreshed, so the width script runs after the
		// rows have been added.
		this.view.stopBuffering();
		this.view.execute("timestamp_refreshCellWidth();");

		// On macOS the view is redrawn explicitly after the rebuild.
		if (Platform.isMac()) {
			this.view.redraw();
		}
	}

	public void showEmptyText() {
		this.emptyTextContainer.setVisible(true);
		this.emptyTextDummy.setVisible(true);
		this.bodyContent.setVisible(false);
	}

	public void hideEmptyText() {
		this.emptyTextContainer.setVisible(false);
		this.emptyTextDummy.setVisible(false);
		this.bodyContent.setVisible(true);
	}

	/**
	 * Changes only the files' destination extensions and creates no rows. For example, after
	 * setTimestampType, each file gets the new type's extension.
	 */
	public void updateExtensions(boolean readOnly) {
		for (FileToSign file : this.filesHandler.getFileList()) {
			file.setDestinationFileExtension(this.timestampType.getExtension());
		}
	}

	public class FileToMarkTableController extends InternalController {

		public FileToMarkTableController(BaseController controller, View view) {
			super(controller, view);
		}

		@JSFunction
		public void showForbiddenCharMessageMark() {
			// The message is centred horizontally with a 180 offset and placed at one sixth of the
			// height; for an 800x600 view that is 220, 100.
			errorMessage.setPosition(view.getInnerCurrentWidth() / 2 - 180, view.getInnerCurrentHeight() / 6);
			errorMessage.setInnerHTML(FilesToMarkTable.i18n.get("files_table__forbidden_character"));
			errorMessage.show();
		}

		@JSFunction
		public void updateFileToMarkName(String inputId, String text) {
			// Null or empty arguments are ignored, so clearing the input keeps the file's previous
			// destination name.
			if (inputId == null || inputId.isEmpty() || text == null || text.isEmpty()) {
				return;
			}

			// An id not created by the latest update finds no file and is ignored.
			FileToSign file = filesByInputId.get(inputId);
			if (file != null) {
				file.setDestinationFileName(text);
			}
		}
	}
}
