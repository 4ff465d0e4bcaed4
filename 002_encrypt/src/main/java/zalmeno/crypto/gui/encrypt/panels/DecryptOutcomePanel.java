/*
 * Shows the result of a decryption run that has already finished, in three parts: a heading, a
 * table with one row per file, and buttons. The overall level of the result picks both the title
 * key and the icon. The summary and the show-folder option both use a count of the files whose own
 * status is SUCCESS. Both the button and the automatic opening find their folder through folder(),
 * which reads the stored result. closeInternal removes the menu bar and then the whole container.
 */
package zalmeno.crypto.gui.encrypt.panels;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.ErrorCodeUtils;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTable;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Outcome of a decryption, in the style of the encrypt outcome panel: a title and icon by overall
 * status, how many files were decrypted, and one row per file with its result (the error text of
 * ErrorCodeUtils for a failed file). The folder opens as the OPEN_FOLDER_BEHAVIOR setting says.
 */
public class DecryptOutcomePanel extends ClosablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/decrypt");

	private final DivContainer mainContainer;
	private final CGMenuBar menuBar;
	/**
	 * Kept after construction because folder() reads it, including from the show-documents click
	 * handler.
	 */
	private final OperationResult<?> result;

	public DecryptOutcomePanel(DOMElement parent, View view, List<FileToEncrypt> files, OperationResult<?> result) {
		this.result = result;
		StatusLevel level = result.getStatus().getLevel();
		// Any level other than SUCCESS or WARNING maps to "error". The key becomes part of the
		// title key, e.g. "decrypt_outcome_panel__title_warning_multiple".
		String titleKey = level == StatusLevel.SUCCESS ? "success" : level == StatusLevel.WARNING ? "warning" : "error";
		// A file counts only if it has a status of its own at SUCCESS, so a file with no status is
		// not counted. Example: three files with SUCCESS, ERROR and no status give decrypted = 1,
		// and the summary receives (1, 3).
		long decrypted = files.stream()
				.filter(f -> f.getEncrytpResult() != null && f.getEncrytpResult().getLevel() == StatusLevel.SUCCESS).count();

		// The whole tree is built between startBuffering and stopBuffering. Focus and the Esc
		// handler are set only after the buffering stops.
		view.startBuffering();
		mainContainer = new DivContainer("decrypt_OutcomePanel_mainContainer", parent, view);
		mainContainer.addClass("outcomePanel_mainContainer");
		new DivContainer("decrypt_OutcomePanel_dummy", mainContainer, view).addClass("dummy");
		DivContainer outcome = new DivContainer("decrypt_OutcomePanel", mainContainer, view);
		outcome.addClass("outcomePanel");
		// One file uses the "_single" key with no argument; more files use "_multiple" with the
		// file count as its argument.
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(files.size() == 1 ? i18n.get("decrypt_outcome_panel__title_" + titleKey + "_single")
						: i18n.get("decrypt_outcome_panel__title_" + titleKey + "_multiple", files.size()))
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setParent(outcome)
				.setOnExitClick(event -> close())
				.setView(view)
				.build();

		DivContainer windowArea = new DivContainer("decrypt_OutcomePanel_windowArea", outcome, view);
		windowArea.addClass("encrypt_OutcomePanel_windowArea");
		DivContainer outcomeArea = new DivContainer("decrypt_OutcomePanel_outcomeArea", windowArea, view);
		outcomeArea.addClass("outcomePanel_outcomeArea");
		DivContainer message = new DivContainer("decrypt_OutcomePanel_message", outcomeArea, view);
		message.addClass("decrypt_OutcomePanel_message");
		Image icon = new Image("decrypt_OutcomePanel_icon", message, view);
		icon.addClass("outcomePanel_icon");
		// Uses the same three-way choice as titleKey, so the icon always matches the title.
		icon.setSource(ImageHandler.retrieveBase64Image(level == StatusLevel.SUCCESS ? "success.svg"
				: level == StatusLevel.WARNING ? "warning.svg" : "error.svg"));
		new Paragraph("decrypt_OutcomePanel_summary", message, view,
				() -> i18n.get("decrypt_outcome_panel__summary", decrypted, files.size())).addClass("outcomePanel_outcome");

		String documentHeader = i18n.get("decrypt_outcome_panel__document__column");
		String outcomeHeader = i18n.get("decrypt_outcome_panel__outcome__column");
		DivContainer tableArea = new DivContainer("decrypt_OutcomePanel_tableArea", outcomeArea, view);
		tableArea.addClass("outcomePanel_errorDocumentsTableArea");
		CGTable table = new CGTable(tableArea, view, Arrays.asList(documentHeader, outcomeHeader));
		// The running index makes every row's element ids unique, e.g.
		// "decrypt_OutcomePanel_row_0_icon", then "_row_1_...".
		int index = 0;
		for (FileToEncrypt file : files) {
			String id = "decrypt_OutcomePanel_row_" + index++;
			DivContainer cell = new DivContainer(id + "_documentCell", table.getColumn(documentHeader), view);
			cell.addClass("cg-cell");
			Image fileIcon = new Image(id + "_icon", cell, view);
			fileIcon.addClass("outcomePanel_fileIcon");
			// If the system icon cannot be loaded, the failure is only logged and the row is still
			// built, just without an icon source.
			try {
				fileIcon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			// File names are HTML-escaped because the paragraph content is rendered as HTML.
			new Paragraph(id + "_fileName", cell, view, () -> StringEscapeUtils.escapeHtml4(file.getName()))
					.addClass("outcomePanel_fileName");
			Status status = file.getEncrytpResult();
			// The same rule as the decrypted count: only a file's own SUCCESS status gives the
			// "decrypted" text and the ok style.
			boolean ok = status != null && status.getLevel() == StatusLevel.SUCCESS;
			// A file with no result of its own (the run stopped before it) shows the run's status.
			String text = ok ? i18n.get("decrypt_outcome_panel__decrypted")
					: ErrorCodeUtils.translate(status != null ? status : result.getStatus(), DecryptTokenPanel.language());
			DivContainer resultCell = new DivContainer(id + "_resultCell", table.getColumn(outcomeHeader), view);
			resultCell.addClass("cg-cell");
			Paragraph resultText = new Paragraph(id + "_resultText", resultCell, view, () -> StringEscapeUtils.escapeHtml4(text));
			resultText.addClass(ok ? "decrypt_OutcomePanel_ok" : "outcomePanel_errorText");
			// The title attribute carries the unescaped message, which serves as the element's
			// tooltip.
			resultText.setAttribute("title", text);
		}
		// This page function must run after the loop, once every cell of both columns exists.
		view.execute("encrypt_OutcomeAlignColumn();");

		DivContainer operationArea = new DivContainer("decrypt_OutcomePanel_operationArea", windowArea, view);
		operationArea.addClass("outcomePanel_operationArea");
		// Automatic opening happens only when the setting is exactly "true"; if the setting is
		// missing, it defaults to "false".
		boolean openByItself = "true".equals(ClientProperties.getInstance().get(UserProperties.OPEN_FOLDER_BEHAVIOR, "false"));
		// The button appears only when at least one file was decrypted, automatic opening is off,
		// and a folder can be resolved. Clicking it opens the folder and closes the panel.
		if (decrypted > 0 && !openByItself && folder() != null) {
			Button show = new Button("decrypt_OutcomePanel_showDocuments", operationArea, view,
					() -> i18n.get("decrypt_outcome_panel__show_documents"));
			show.addClass("cg-button-secondary");
			show.onClick(event -> {
				FileSystemUtils.openFolder(folder());
				close();
			});
		}
		Button closeButton = new Button("decrypt_OutcomePanel_close", operationArea, view,
				() -> i18n.get("decrypt_outcome_panel__close"));
		closeButton.addClass("cg-button-secondary");
		closeButton.onClick(event -> close());
		view.stopBuffering();
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
		// Automatic opening uses the same conditions as the button, with openByItself reversed. It
		// runs last, after the panel is visible and focused.
		if (decrypted > 0 && openByItself && folder() != null) {
			FileSystemUtils.openFolder(folder());
		}
	}

	/** The destination folder, else the folder of all processed files when they share one, else null. */
	private File folder() {
		// An explicit destination folder wins over the locations of the processed files.
		if (result.getDestinationFolder() != null) {
			return result.getDestinationFolder();
		}
		List<? extends File> processed = result.getProcessedFiles();
		// With no processed files, or files spread across folders, there is no single folder.
		// Example: /a/x and /b/y give null, while /a/x and /a/y give /a.
		if (processed == null || processed.isEmpty() || !FileSystemUtils.areFilesInSameFolder(processed)) {
			return null;
		}
		return processed.get(0).getParentFile();
	}

	@Override
	protected void closeInternal() {
		// Removing the container also removes the table, the buttons and the key handler attached
		// to it.
		menuBar.close();
		mainContainer.remove();
	}
}
