/*
 * Decrypt form whose list holds the .p7e files picked or dropped on the drag-and-drop area, each
 * with the recipients read from it. addFiles, showFiles and removeFiles share the files list and
 * the recipients map under the controller's lock. showFiles rebuilds the whole list and switches
 * between the empty drop look and the list with its output-folder bar. The bar's action copies the
 * list into a DecryptRequest and hands it to a DecryptTokenPanel in the step container; when that
 * panel closes, files whose result is SUCCESS are removed. Alerts use the same step container and
 * hide it again when they close.
 */
package zalmeno.crypto.gui.encrypt;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.encrypt.panels.DecryptTokenPanel;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.form.common.PanelOperationArea;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.functionality.DecryptFacade;
import zalmeno.crypto.gui.model.DecryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.Event;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.observable.ObservableObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Decrypt form, beside the encrypt form and built like it: .p7e files chosen or dropped are listed
 * with the recipients of each (DecryptFacade.makeCertificateMap); the output-folder bar's button
 * opens the token step (DecryptTokenPanel: a smart-card certificate or a PKCS#12 file, and the
 * PIN), which decrypts through DecryptFacade and shows the outcome of each file. Files that were
 * decrypted leave the list when the outcome closes; the others stay for another try.
 */
public class DecryptFormController extends CGController {

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/decrypt");
	/**
	 * Base64 trash icon, loaded once and used by every row.
	 */
	private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");

	/**
	 * Id of the element that the step container is placed in, given by the parent controller.
	 */
	private final String parentId;
	/**
	 * Folder shown in the bar: null when the list is empty, otherwise the first file's parent
	 * unless a folder has been chosen.
	 */
	private final ObservableObject<String> destinationFolder = new ObservableObject<>();
	/**
	 * Files in display order; a row's id carries its index here, and contains relies on
	 * FileToEncrypt equality to skip duplicates.
	 */
	private final List<FileToEncrypt> files = new ArrayList<>();
	/** Recipient entries ("key|label") of each listed file, as makeCertificateMap gives them. */
	private final Map<File, List<String>> recipients = new HashMap<>();
	/** Whether the bar shows "same folder as the source" ticked (it starts as the setting says). */
	private boolean sameFolder = "true".equals(ClientProperties.getInstance().get(
			UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"));

	/**
	 * These are built in documentOnLoad; the other methods use them only once the page has loaded.
	 */
	private DragAndDropArea dragAndDropArea;
	private DivContainer fileArea;
	private DivContainer filesList;
	private DivContainer stepContainer;

	public DecryptFormController(BaseController controller, String parentId, List<String> styles) {
		super("/zalmeno/crypto/gui/encrypt/DecryptForm.html", styles, controller);
		this.parentId = parentId;
	}

	@JSFunction
	public void documentOnLoad() {
		// The page is built inside one buffering pair, and any failure while building is only
		// logged.
		try {
			view.startBuffering();
			dragAndDropArea = new DragAndDropArea("decrypt_mainContainer", view, this,
					i18n.get("decrypt_form__drag_drop__line_1"));
			dragAndDropArea.onClickEvent(this::browseFiles);
			// Dropped files take the same path as browsed ones.
			dragAndDropArea.onDropEvent(event -> addFiles(event.getFileList()));

			fileArea = new DivContainer("decrypt_signArea", "decrypt_mainContainer", view);
			fileArea.addClass("signArea");
			fileArea.setVisible(false);

			DivContainer column = new DivContainer("decrypt_filesColumn", fileArea, view);
			column.addClass("decrypt_filesColumn");
			DivContainer head = new DivContainer("decrypt_filesColumnHead", column, view);
			head.addClass("fileColumnHead");
			head.setInnerHTML(i18n.get("decrypt_form__files_column__header"));
			filesList = new DivContainer("decrypt_filesList", column, view);
			filesList.addClass("decrypt_filesList");

			// The bar is bound to destinationFolder; its two callbacks set sameFolder to true or
			// false as the same-folder choice changes, and its action is openTokenPanel.
			new PanelOperationArea(fileArea, view, destinationFolder,
					() -> sameFolder = true,
					() -> sameFolder = false,
					this::chooseDestinationFolder,
					null,
					this::openTokenPanel,
					i18n.get("decrypt_form__button__decrypt"));

			// Placed under parentId, not under the file area, and hidden until the token step or
			// an alert is shown.
			stepContainer = new DivContainer("decrypt_stepContainer", parentId, view);
			stepContainer.addClass("stepContainer");
			stepContainer.addClass("stepContainerTextAlignCenter");
			stepContainer.setVisible(false);
			view.stopBuffering();
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
		}
	}

	@Override
	public void refresh() {
	}

	private void browseFiles() {
		FileDialog fd = new FileDialog(view, i18n.get("decrypt_form__file_browse"), new String[] { "*.p7e", "*.*" });
		// The result is null when the dialog is cancelled, and then nothing is added.
		List<String> paths = fd.showOpenDialog(true);
		if (paths != null) {
			addFiles(paths.toArray(new String[0]));
		}
	}

	/**
	 * Adds the .p7e files among the paths (folders are walked) whose recipients can be read; the
	 * others are named in an alert. Files already listed are skipped.
	 */
	private synchronized void addFiles(String[] paths) {
		// A drop event with no file list does nothing.
		if (paths == null) {
			return;
		}
		List<String> refused = new ArrayList<>();
		for (File path : FileSystemUtils.getFilesFromPath(paths)) {
			FileToEncrypt file = new FileToEncrypt(path);
			// A file already listed is neither read again nor reported as refused.
			if (files.contains(file)) {
				continue;
			}
			try {
				// The check ignores case, so "A.P7E" is accepted; any other file goes to the
				// refused list through the catch below.
				if (!file.getName().toLowerCase().endsWith(".p7e")) {
					throw new IOException("Not a .p7e file");
				}
				// The map's keys are "key|label" entries, sorted so each file's recipients show in
				// a fixed order; any failure here refuses only this file, and the loop goes on.
				List<String> entries = new ArrayList<>(DecryptFacade.makeCertificateMap(List.of(file)).keySet());
				Collections.sort(entries);
				recipients.put(file, entries);
				files.add(file);
			} catch (Throwable e) {
				logger.debug("Not added {}: {}", file, e.getMessage());
				refused.add(file.getName());
			}
		}
		// The list is redrawn even when nothing new was added.
		showFiles();
		if (!refused.isEmpty()) {
			// Each refused name is HTML-escaped into a list item, for example "a&b" becomes
			// "a&amp;b", and the whole list is passed as the message's argument.
			StringBuilder names = new StringBuilder("<ul>");
			refused.forEach(name -> names.append("<li>").append(StringEscapeUtils.escapeHtml4(name)).append("</li>"));
			showAlert("decrypt_refusedAlert", i18n.get("decrypt_form__refused__title"),
					i18n.get("decrypt_form__refused__message", names.append("</ul>").toString()));
		}
	}

	/** Redraws the file list and switches between the empty look and the list. */
	private synchronized void showFiles() {
		view.startBuffering();
		// The list is cleared and rebuilt from index 0, so row ids match list positions again
		// after a removal.
		filesList.setInnerHTML("");
		int index = 0;
		for (FileToEncrypt file : files) {
			DivContainer row = new DivContainer("decrypt_fileRow_" + index, filesList, view);
			row.addClass("decrypt_fileRow");
			Image icon = new Image("decrypt_fileIcon_" + index, row, view);
			icon.addClass("icon_iconFile");
			try {
				icon.setSource(ImageHandler.retrieveSystemIcon(file, file.getName()));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			DivContainer text = new DivContainer("decrypt_fileText_" + index, row, view);
			text.addClass("decrypt_fileText");
			Paragraph name = new Paragraph("decrypt_fileName_" + index, text, view,
					() -> StringEscapeUtils.escapeHtml4(file.getName()));
			name.addClass("decrypt_fileName");
			name.setAttribute("title", file.getAbsolutePath());
			Paragraph recipientsText = new Paragraph("decrypt_fileRecipients_" + index, text, view,
					() -> recipientsHtml(recipients.get(file)));
			recipientsText.addClass("decrypt_fileRecipients");
			Image trash = new Image("decrypt_fileTrash_" + index, row, view);
			trash.addClass("icon_trash");
			trash.setSource(trashIcon);
			// Removes just this row's file and redraws the list.
			trash.onClick(event -> removeFiles(List.of(file)));
			index++;
		}
		if (files.isEmpty()) {
			// Reset to null so that the next added file's folder becomes the default again.
			destinationFolder.setValue(null);
			fileArea.setVisible(false);
			dragAndDropArea.setLoadStyle();
		} else {
			// The first file's folder is only the default; a folder already chosen stays.
			if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
				// For example, /home/u/a.p7e gives /home/u, without the trailing separator that
				// chooseDestinationFolder adds.
				destinationFolder.setValue(files.get(0).getParent());
			}
			fileArea.setVisible(true);
			dragAndDropArea.setSignatureLikeStyle();
		}
		view.stopBuffering();
	}

	/**
	 * removeAll matches by equality, so the result copies from the token step remove their
	 * originals.
	 */
	private synchronized void removeFiles(List<? extends File> removed) {
		files.removeAll(removed);
		removed.forEach(recipients::remove);
		showFiles();
	}

	private static String recipientsHtml(List<String> entries) {
		// Each entry is split at its first '|': "K1|Sign CA" uses the key-and-label text, and "K1"
		// alone uses the key-only text.
		StringBuilder html = new StringBuilder(i18n.get("decrypt_form__recipients__label"));
		for (String entry : entries == null ? List.<String>of() : entries) {
			int bar = entry.indexOf('|');
			String key = bar < 0 ? entry : entry.substring(0, bar);
			String label = bar < 0 ? "" : entry.substring(bar + 1);
			// The whole formatted text is escaped, so the <br> separators are the only markup in
			// the result.
			html.append("<br>").append(StringEscapeUtils.escapeHtml4(label.isEmpty()
					? i18n.get("decrypt_form__recipient_key", key)
					: i18n.get("decrypt_form__recipient", key, label)));
		}
		return html.toString();
	}

	/** Next of the bar: asks for a folder if none is shown, then opens the token step. */
	private void openTokenPanel() {
		// The list is copied under the lock, and the rest runs without it, so dialogs do not hold
		// the lock.
		List<FileToEncrypt> toDecrypt;
		synchronized (this) {
			toDecrypt = new ArrayList<>();
			// Fresh objects, so no result of an earlier run is shown again.
			files.forEach(file -> toDecrypt.add(new FileToEncrypt(file)));
		}
		if (toDecrypt.isEmpty()) {
			return;
		}
		// A folder is asked for only when sameFolder is off and none is shown; a cancelled dialog
		// or a refused folder leaves it empty, and the step does not open.
		if (!sameFolder && (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty())) {
			chooseDestinationFolder();
			if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
				return;
			}
		}
		DecryptRequest request = new DecryptRequest();
		request.setFiles(toDecrypt);
		// null is passed when the output goes beside each source file.
		request.setDestinationFolder(sameFolder ? null : new File(destinationFolder.getValue()));

		// Drops are off while the step is open and are turned on again when the panel closes.
		view.setDragAndDropEnabled(false);
		stepContainer.setVisible(true);
		DecryptTokenPanel panel = new DecryptTokenPanel(stepContainer, view, request);
		panel.onClose(() -> {
			panel.remove();
			stepContainer.setVisible(false);
			view.setDragAndDropEnabled(true);
			// Results are read from the copies the panel worked on; files with no result or a
			// level other than SUCCESS stay listed for another try.
			List<FileToEncrypt> decrypted = new ArrayList<>();
			for (FileToEncrypt file : toDecrypt) {
				if (file.getEncrytpResult() != null && StatusLevel.SUCCESS.equals(file.getEncrytpResult().getLevel())) {
					decrypted.add(file);
				}
			}
			if (!decrypted.isEmpty()) {
				removeFiles(decrypted);
			}
		});
	}

	private void chooseDestinationFolder() {
		DirectoryDialog dialog = new DirectoryDialog(view, i18n.get("decrypt_form__select__save_to"));
		// The dialog starts at the system drive from the SystemDrive variable on Windows, and at
		// "/" elsewhere.
		dialog.setInitialDirectory(Platform.isWindows() ? System.getenv("SystemDrive") : "/");
		String folder = dialog.show();
		if (folder == null) {
			return;
		}
		// A trailing separator is added, so "/tmp/out" becomes "/tmp/out/".
		if (!folder.endsWith(File.separator)) {
			folder += File.separator;
		}
		// Only a writable folder is stored; otherwise an alert is shown and the previous value
		// stays.
		if (FileSystemUtils.testWritableDir(new File(folder))) {
			destinationFolder.setValue(folder);
		} else {
			showAlert("decrypt_invalidDestAlert", i18n.get("decrypt_form__invalid_dest__title"),
					i18n.get("decrypt_form__invalid_dest__message"));
		}
	}

	/** An error alert in the step container, which is hidden again when the alert closes. */
	private void showAlert(String id, String title, String body) {
		// Both the close button and the alert's own close run the same listener, which hides the
		// container and turns drops back on.
		view.setDragAndDropEnabled(false);
		stepContainer.setVisible(true);
		Listener<Event> onClose = event -> {
			stepContainer.setVisible(false);
			view.setDragAndDropEnabled(true);
		};
		view.startBuffering();
		CGAlert.builder(view)
				.setAlertId(id)
				.setParent(stepContainer)
				.setTitle(title)
				.setBodyText(body)
				.setType(CGAlert.AlertType.ERROR)
				.setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, onClose))
				.setOnClose(onClose)
				.build();
		view.stopBuffering();
	}
}
