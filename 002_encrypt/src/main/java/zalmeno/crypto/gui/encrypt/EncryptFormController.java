/*
 * Builds the encrypt form once the page loads: a drag-and-drop area for picking files, a column
 * listing them, and an operation bar with the destination folder and the encrypt button. Files
 * picked by dialog or by drop go into the shared FilesToEncryptHandler list, whose change listener
 * onFilesChanged shows or resets the form and fills the column. The destination folder is kept in
 * an observable that a listener copies into the current EncryptRequest, except while "same folder
 * as source" is chosen, when the request's folder is null. Pressing encrypt opens an
 * EncryptOperationPanel inside the step container, which is hidden again when the panel closes.
 * documentOnLoad must run first, since it creates every container the other methods use.
 */
package zalmeno.crypto.gui.encrypt;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.encrypt.model.FilesToEncryptHandler;
import zalmeno.crypto.gui.encrypt.panels.EncryptOperationPanel;
import zalmeno.crypto.gui.encrypt.tableview.FilesToEncryptColumn;
import zalmeno.crypto.gui.form.common.PanelOperationArea;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.Event;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class EncryptFormController extends CGController {

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");

	private DivContainer encryptArea;

	private DivContainer stepContainer;

	private DragAndDropArea dragAndDropArea;

	private FilesToEncryptColumn filesColumn;

	private PanelOperationArea operationArea;

	/**
	 * Not used
	 */
	private boolean initialized = false;

	/**
	 * Il padre a cui aggiungere il div stepContainer
	 */
	private String parentId;

	/**
	 * Shared by the operation bar and the listener set in documentOnLoad; a folder chosen through
	 * the dialog always ends with a file separator.
	 */
	private final ObservableObject<String> destinationFolder = new ObservableObject<>();

	/**
	 * Singleton list shared with the rest of the program; each change reaches onFilesChanged.
	 */
	private final FilesToEncryptHandler filesHandler = FilesToEncryptHandler.getInstance();

	/**
	 * Replaced by a fresh request whenever the file list becomes empty, so a folder set earlier is
	 * dropped with it.
	 */
	EncryptRequest request = new EncryptRequest();

	/** Whether the form shows "same folder as the source" ticked (the bar starts as the setting says). */
	private boolean sameFolder = "true".equals(ClientProperties.getInstance().get(
			UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"));

	/**
	 * parentId may be null, in which case documentOnLoad hangs the step container under
	 * crypt_mainContainer.
	 */
	public EncryptFormController(BaseController controller, String parentId, List<String> styles) {
		super("/zalmeno/crypto/gui/encrypt/EncryptForm.html", styles, controller);
		this.parentId = parentId;
	}

	@JSFunction
	public void documentOnLoad() {
		try {
			// DOM changes are grouped until stopBuffering below; the listeners are added after
			// that.
			view.startBuffering();

			dragAndDropArea = new DragAndDropArea("crypt_mainContainer",
					view,
					this,
					i18n.get("drag_drop_sign_area__line_1"));
			dragAndDropArea.onClickEvent(() -> {
				/**
				 * Primo if -> Filtra subito i formati ammessi nella cartella di scelta file
				 */
				FileDialog fd = new FileDialog(view, i18n.get("drag_drop_area__file_browse"),
						new String[] { "*.*", "*.pdf;*.zip" });
				List<String> filesPath;
				// A null result means the dialog was cancelled; nothing is added, but the form
				// still opens if files were already listed.
				if ((filesPath = fd.showOpenDialog(true)) != null) {
					String[] fileArray = filesPath.toArray(new String[0]);

					filesHandler.addAll(FileSystemUtils.getFilesFromPath(fileArray).stream()
							.map(FileToEncrypt::new)
							.collect(Collectors.toList()));
				}

				if (filesHandler.getList() != null && !filesHandler.getList().isEmpty()) {
					showCryptForm();

				}
			});
			dragAndDropArea.onDropEvent(this::addDroppedFiles);

			encryptArea = new DivContainer("encrypt_signArea",
					"crypt_mainContainer",
					view);
			encryptArea.addClass("signArea");
			encryptArea.setVisible(false);

			if (parentId == null) {
				parentId = "crypt_mainContainer";
			}

			// Stays hidden until an operation panel or an error alert needs room.
			stepContainer = new DivContainer("crypt_stepContainer", parentId, view);
			stepContainer.addClass("stepContainer");
			stepContainer.addClass("stepContainerTextAlignCenter");
			stepContainer.setVisible(false);

			DivContainer filesToCryptColumnContainer = new DivContainer(
					"crypt_filesToCryptColumnContainer",
					encryptArea,
					view);
			filesToCryptColumnContainer.addClass("crypt_filesToCryptColumnContainer");

			filesColumn = new FilesToEncryptColumn(filesToCryptColumnContainer,
					i18n.get("encrypt_form__step1__empty_selected_files_table"),
					view);

			// Callbacks in order: switch to same folder, switch to the folder the bar shows,
			// choose a folder, none, then start encryption.
			operationArea = new PanelOperationArea(
					encryptArea,
					view,
					destinationFolder,
					() -> { sameFolder = true; request.setDestinationFolder(null); },
					() -> {
						// The folder the bar shows becomes the destination.
						sameFolder = false; request.setDestinationFolder(new File(destinationFolder.getValue()));
					},
					this::chooseDestinationFolder,
					null,
					() -> {
						// Only when the setting reads exactly "false" must a folder exist; if none
						// is set the dialog opens, and a cancel or an unwritable choice leaves it
						// empty, so encryption does not start.
						if ("false".equals(ClientProperties.getInstance().get(
								UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true"))) {
							if (destinationFolder.getValue() == null
									|| destinationFolder.getValue().isEmpty()) {
								chooseDestinationFolder();
								if (destinationFolder.getValue() == null
										|| destinationFolder.getValue().isEmpty()) {
									return;
								}
							}
						}

						showStepContainer();
						EncryptOperationPanel panel = new EncryptOperationPanel(stepContainer,
								view,
								EncryptFormController.this,
								request);
						panel.onClose(() -> {
							panel.remove();
							hideStepContainer();
						});
					},
					i18n.get("encrypt_form__button__encrypt"));

			// Applies the setting to the first request before any file is added.
			if ("true".equals(ClientProperties.getInstance().get(
					UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"))) {
				request.setDestinationFolder(null);
			}

			view.stopBuffering();

			destinationFolder.addListener(new ObservableListener<String>() {

				@Override
				protected final void run(String destinationFolderValue) {
					// Null arrives when the list empties and is ignored, as is any change while
					// same-folder mode is on.
					if (destinationFolderValue != null && !sameFolder) {
						BaseController.logger.debug("New destination folder set {}", destinationFolderValue);
						request.setDestinationFolder(new File(destinationFolderValue));
					}
				}
			});

			// Registered last, so every field onFilesChanged touches already exists.
			filesHandler.addListener(this::onFilesChanged);
		} catch (Throwable th) {
			// A failure during set-up is only logged, leaving the form partly built.
			logger.error(th.getMessage(), th);
		}
	}

	private void onFilesChanged(List<FileToEncrypt> list) {

		// An empty list takes the form back to the drop prompt and starts a new request.
		if (list.isEmpty()) {
			operationArea.hideNextButton();
			destinationFolder.setValue(null);
			operationArea.hideChangeFolderButton();
			logger.debug("Show crypt load form");
			view.startBuffering();
			encryptArea.setVisible(false);
			dragAndDropArea.setLoadStyle();
			view.stopBuffering();
			request = new EncryptRequest();
			return;
		}

		CardMonitor.start();

		// Filled only when empty, so a folder the user chose survives later additions; for a first
		// file /home/u/a.pdf the folder becomes its parent /home/u.
		if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
			logger.debug("Set new destination folder {}", list.get(0).getParent());
			destinationFolder.setValue(list.get(0).getParent());
		}

		view.startBuffering();
		operationArea.showNextButton();
		operationArea.focusNextButton();
		operationArea.showChangeFolderButton();
		showCryptForm();
		view.stopBuffering();

		// The column is refreshed after buffering stops, with the whole current list.
		filesColumn.update(false, list);
	}

	private void addDroppedFiles(Event event) {

		String[] fileList = event.getFileList();

		// A drop event without files is ignored.
		if (fileList == null) {
			return;
		}

		List<File> files = FileSystemUtils.getFilesFromPath(fileList);

		if (!files.isEmpty()) {
			filesHandler.addAll(files.stream()
					.map(FileToEncrypt::new)
					.collect(Collectors.toList()));
		}

		if (filesHandler.getList() != null && !filesHandler.getList().isEmpty()) {
			showCryptForm();
		}
	}

	private void showCryptForm() {
		logger.debug("Show crypt form");
		encryptArea.setVisible(true);
		dragAndDropArea.setSignatureLikeStyle();

		// The setting is re-applied on every call, so reopening the form switches back to
		// same-folder mode if it is configured.
		if ("true".equals(ClientProperties.getInstance().get(
				UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"))) {
			operationArea.setOutFolderSameAsSource();
			sameFolder = true;
			request.setDestinationFolder(null);
		}
	}

	@Override
	public void refresh() {

	}

	private void chooseDestinationFolder() {
		// The dialog opens at the root on non-Windows systems and at the system drive (for example
		// C:) on Windows.
		String initialFolder = "/";
		if (Platform.isWindows()) {
			initialFolder = System.getenv("SystemDrive");
		}

		DirectoryDialog fd = new DirectoryDialog(view, i18n.get("encrypt_form__step1__select__save_to"));
		fd.setInitialDirectory(initialFolder);
		String folder = fd.show();
		if (folder == null) {
			return;
		}

		logger.debug("directory: {}", folder);

		try {
			// A separator is appended so the stored value ends with one, e.g. /data/out becomes
			// /data/out/.
			if (!folder.endsWith(File.separator)) {
				folder += File.separator;
			}
			File folderFile = new File(folder);
			// Only a writable folder is stored, which fires the observable's listener; otherwise
			// an error alert is shown in the step container and either of its close paths hides
			// the container again, leaving the old folder unchanged.
			if (FileSystemUtils.testWritableDir(folderFile)) {
				destinationFolder.setValue(folder);
			} else {
				showStepContainer();
				view.startBuffering();
				Listener eventListener = event -> {
					hideStepContainer();
				};
				CGAlert.builder(view)
						.setAlertId("alertInvalidFormatAllDecrypt")
						.setParent(stepContainer)
						.setTitle(i18n.get("signature_form__invalid_dest__title"))
						.setBodyText(i18n.get("encrypt_form__invalid_dest__message"))
						.setType(CGAlert.AlertType.ERROR)
						.setSecondaryButton(
								new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"),
										true,
										eventListener))
						.setOnClose(eventListener)
						.build();
				view.stopBuffering();
				return;
			}

		} catch (Throwable e) {
			// Errors while checking or storing the folder are only logged.
			logger.error(e.getMessage(), e);
		}
	}

	private void showStepContainer() {
		stepContainer.setVisible(true);
	}

	private void hideStepContainer() {
		stepContainer.setVisible(false);
	}

}
