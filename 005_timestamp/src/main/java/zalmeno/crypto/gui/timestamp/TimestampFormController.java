/*
 * Runs the timestamping form. The user gathers files by browsing or dropping them, picks the TSD
 * or TSR format and an output folder, and then marks the files through TimestampFacade.
 * documentOnLoad builds the working form only when a TSA account and server address are set;
 * otherwise it shows a prompt whose button opens the settings panel and builds the form once the
 * settings are saved. The file list lives in the shared FilesToMarkHandler, whose listener calls
 * onFilesChanged to switch between the empty load view and the signing view. One TimeStampRequest
 * gathers folder, files, format and TSA data across the callbacks, and a hidden step container
 * shows settings, outcome, credential and error panels while drag and drop is off.
 */
package zalmeno.crypto.gui.timestamp;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.form.common.PanelOperationArea;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.form.settings.SettingsController;
import zalmeno.crypto.gui.functionality.TimestampFacade;
import zalmeno.crypto.gui.functionality.TimestampFacade.TimestampType;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.TimeStampRequest;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.timestamp.models.FilesToMarkHandler;
import zalmeno.crypto.gui.timestamp.panels.TimestampInsertCredentialsPanel;
import zalmeno.crypto.gui.timestamp.panels.TimestampOutcomePanel;
import zalmeno.crypto.gui.timestamp.tableview.FilesToMarkTable;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.Event;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TimedMessage;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TimestampFormController extends CGController {
    static final EllipsLogger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n =
            I18N.getInstance("zalmeno/crypto/gui/timestamp/i18n/i18n");
    private DragAndDropArea dragAndDropArea;
    private DivContainer signArea;
    private DivContainer stepContainer;
    private DivContainer tsaNotConfiguredContainer;
    private DivContainer tsaNotConfiguredLabel;
    private Button tsaNotConfiguredButton;
    /**
     * Reset to false before the settings panel opens. The panel's confirm callback sets it to
     * true. It is read when the panel closes and decides whether the success toast is shown.
     */
    private boolean settingsConfirmed = false;
    private TimedMessage timedMessage;
    private CGComboBox<TimestampType> signatureTypeSelect;
    private FilesToMarkTable filesToMarkTable;
    private PanelOperationArea operationArea;
    /**
     * Output folder shown by the operation area. It is filled from the first file's parent or from
     * the folder dialog, and a listener copies non-null values into the request unless sameFolder
     * is set.
     */
    private final ObservableObject<String> destinationFolder = new ObservableObject<>();
    /**
     * The same request object is reused for every marking run. The folder, files, type and TSA
     * data are overwritten before each run, and the whole object is handed to the credentials
     * panel.
     */
    final TimeStampRequest request = new TimeStampRequest();
    private Listener<Event> tsaButtonListener;
    private String containerId;
    /**
     * Stays null until files arrive or the format select changes. The onChange handler compares
     * against it to skip re-selecting the current format.
     */
    private TimestampType timestampType = null;
    // State of the form's "same folder as the documents" checkbox; the output folder follows it.
    private boolean sameFolder;
    /**
     * The handler comes from a shared getInstance, so files already in it when this form is built
     * are shown at once by buildSignArea.
     */
    private final FilesToMarkHandler filesToMarkHandler = FilesToMarkHandler.getInstance();

    public TimestampFormController(BaseController parentController, String containerId,
                                   List<String> bundlesLabels) {
        super("/zalmeno/crypto/gui/timestamp/TimestampForm.html", bundlesLabels, parentController);
        this.containerId = containerId;
    }

    @Override
    public void documentOnLoad() {
        // With no container given, the step container is placed in the form's main container.
        if (containerId == null) {
            containerId = "timestamp_mainContainer";
        }

        ClientProperties props = ClientProperties.getInstance();

        TSAData tsaData = new TSAData();
        tsaData.setTSAUser(props.get(ServerProperties.TSA_ACCOUNT, ""));
        tsaData.setTSAUrl(props.get(ServerProperties.TSA_SERVER_ADDRESS, ""));

        // The message box is centred by subtracting fixed offsets from half the view size. In an
        // 800x600 view it sits at 275, 265.
        timedMessage = new TimedMessage("ts_timedMessage", "timestamp_mainContainer", view, null);
        timedMessage.setPosition(
                view.getInnerCurrentWidth() / 2 - 125, view.getInnerCurrentHeight() / 2 - 35);
        timedMessage.setDuration(3000);

        // Created before the configuration check because both paths use it: the settings panel in
        // the unconfigured path, and the outcome, credentials and alert panels in the signing
        // path. It starts hidden.
        stepContainer = new DivContainer("timestamp_stepContainer", containerId, view);
        stepContainer.addClass("stepContainer");
        stepContainer.addClass("timestamp_stepContainer");
        stepContainer.setVisible(false);

        // Both the TSA account and the server address must be non-empty. A missing password does
        // not block the form here, because the sign button later asks for credentials when no
        // password is stored.
        if (!props.get(ServerProperties.TSA_ACCOUNT, "").isEmpty() &&
                !props.get(ServerProperties.TSA_SERVER_ADDRESS, "").isEmpty()) {
            buildSignArea();
        } else {
            view.startBuffering();
            tsaNotConfiguredContainer = new DivContainer(
                    "timestamp_TSANotConfigured", "timestamp_mainContainer", view);
            tsaNotConfiguredContainer.addClass("timestamp_TSANotConfigured");
            tsaNotConfiguredLabel = new DivContainer(
                    "timestamp_TSANotConfiguredLabel", tsaNotConfiguredContainer, view);
            tsaNotConfiguredLabel.addClass("timestamp_TSANotConfiguredLabel");
            tsaNotConfiguredLabel.setInnerHTML(i18n.get("timestamp_form_label_TSANotConfigured"));
            tsaNotConfiguredButton = new Button("timestamp_TSANotConfiguredButton",
                    tsaNotConfiguredContainer, view, () -> i18n.get(
                    "timestamp_form_button_TSANotConfigured"));
            tsaNotConfiguredButton.addClass("cg-button-secondary");
            tsaNotConfiguredButton.addClass("timestamp_TSANotConfiguredButton");
            // The flag is reset here and only onConfirm sets it, so a panel closed without
            // confirming shows no toast.
            settingsConfirmed = false;
            Runnable onConfirm = () -> settingsConfirmed = true;
            // Each click hides the prompt and opens a new SettingsController inside the step
            // container. Its close handler removes it and then checks the properties again.
            tsaButtonListener = e -> {
                tsaNotConfiguredContainer.setVisible(false);
                showStepContainer();
                SettingsController settingsController =
                        new SettingsController(stepContainer, view, onConfirm);
                try {
                    settingsController.onClose(() -> {
                        settingsController.remove();
                        // A fresh read after the panel closes, so values saved in settings decide
                        // whether the signing form can now be built.
                        ClientProperties cProps = ClientProperties.getInstance();
                        if (!cProps.get(ServerProperties.TSA_ACCOUNT, "").isEmpty() &&
                                !cProps.get(ServerProperties.TSA_SERVER_ADDRESS, "").isEmpty()) {
                            tsaNotConfiguredContainer.setVisible(false);
                            buildSignArea();
                            // The toast moves higher for this message: in a 900x600 view it
                            // appears at 270, 100. Each showing adds a new check image inside it.
                            if (settingsConfirmed) {
                                timedMessage.setPosition(
                                        view.getInnerCurrentWidth() / 2 - 180, view.getInnerCurrentHeight() / 6);
                                timedMessage.setInnerHTML(i18n.get("timedstamp_timedMessage_settings"));
                                Image img = new Image("as_messageImg", timedMessage, view);
                                img.setSource(ImageHandler.retrieveBase64Image("toast-check.svg"));
                                img.addClass("timedMessage_img");
                                timedMessage.show();
                                view.redraw();
                            }
                        } else {
                            // Settings are still incomplete, so the prompt comes back and the user
                            // can try again.
                            tsaNotConfiguredContainer.setVisible(true);
                        }
                        // This runs in both branches, so drag and drop is turned back on whatever
                        // the settings outcome.
                        hideStepContainer();
                    });
                } catch (Exception ex) {
                    // Only exceptions from registering the close handler are caught here; the
                    // panel's own failures are not.
                    log.error(ex.getMessage(), ex);
                }
            };
            tsaNotConfiguredButton.onClick(tsaButtonListener);
            view.stopBuffering();
        }
    }

    /**
     * The order matters: the select and the table must exist before onFilesChanged is replayed,
     * because it reads the select and updates the table. The replay for files already in the
     * handler happens before the listener is added, so those files are handled once.
     */
    private void buildSignArea() {
        view.startBuffering();
        buildDragAndDropArea();
        signArea = new DivContainer("timestamp_signArea", "timestamp_mainContainer", view);
        signArea.addClass("signArea");
        signArea.setVisible(false);
        buildTypeSelectionArea();
        DivContainer filesToSignTableContainer =
                new DivContainer("timestamp_filesToSignTableContainer", signArea, view);
        filesToSignTableContainer.addClass("timestamp_filesToSignTableContainer");
        filesToMarkTable =
                new FilesToMarkTable(filesToSignTableContainer,
                i18n.get("timestamp_form__files_to_sign_table__empty_table"), view, this);
        buildOperationArea();
        view.stopBuffering();
        // Files collected before this form was built go straight to the signing view instead of
        // the empty load view.
        if (!filesToMarkHandler.getFileList().isEmpty()) {
            onFilesChanged(filesToMarkHandler.getFileList());
        }
        Listener<List<FileToSign>> listener = new Listener<List<FileToSign>>() {
            @Override
            public void notify(List<FileToSign> files) {
                onFilesChanged(files);
            }
        };
        filesToMarkHandler.addListener(listener);
        // Hooks the page's timestamp_resize script to window resizes and runs its initial setup.
        view.execute("window.addEventListener(\"resize\", timestamp_resize);");
        view.execute("timestamp_loadResizable();");
    }

    private void buildDragAndDropArea() {
        dragAndDropArea =
                new DragAndDropArea("timestamp_mainContainer", view, this,
                i18n.get("drag_drop_mark_area__line_1"));
        // Clicking the drop area opens a file dialog that allows several files with an all-files
        // filter. A null result means the dialog was cancelled and nothing is added.
        dragAndDropArea.onClickEvent(
                () -> {
                    FileDialog fd = new FileDialog(view,
                            i18n.get("timestamp_form__file_browse"), new String[]{"*.*"});
                    List<String> files = fd.showOpenDialog(true);
                    if (files != null) {
                        String[] filesArray = files.toArray(new String[0]);
                        // Selected paths are expanded by FileSystemUtils.getFilesFromPath and then
                        // wrapped as FileToSign. Adding them to the handler reaches onFilesChanged
                        // through the listener.
                        filesToMarkHandler.addAll(FileSystemUtils.getFilesFromPath(filesArray).
                                stream().map(FileToSign::new).
                                collect(Collectors.toList()));
                    }
                });
        // Dropped paths go through the same expansion. An empty result is not added to the list.
        dragAndDropArea.onDropEvent(event -> {
            String[] paths = event.getFileList();
            if (paths != null) {
                List<File> files = FileSystemUtils.getFilesFromPath(paths);
                if (!files.isEmpty()) {
                    filesToMarkHandler.addAll(files.stream().map(FileToSign::new).
                            collect(Collectors.toList()));
                }
            }
        });
    }

    private void buildTypeSelectionArea() {
        DivContainer typeSelectionArea =
                new DivContainer("timestamp_typeSelectionArea", signArea, view);
        typeSelectionArea.addClass("timestamp_typeSelectionArea");
        Paragraph selectSignTypeParagraph =
                new Paragraph("timestamp_selectSignTypeParagraph", typeSelectionArea, view,
                        () -> i18n.get("timestamp_form__select__signature_format__label"));
        selectSignTypeParagraph.addClass("selectSignTypeParagraph");
        signatureTypeSelect =
                new CGComboBox<>("timestamp_signatureTypes_select", typeSelectionArea, view, getBodyId(true));
        signatureTypeSelect.addComboBoxClass("selectSignType");
        // Each option's id is the select's id followed by the enum name. TSD is added first, so
        // selectFirst picks TSD.
        signatureTypeSelect.addOption(TimestampType.TSD, TimestampType.TSD.name(),
                signatureTypeSelect.getId() + TimestampType.TSD.name());
        signatureTypeSelect.addOption(TimestampType.TSR, TimestampType.TSR.name(),
                signatureTypeSelect.getId() + TimestampType.TSR.name());
        signatureTypeSelect.selectFirst();
        signatureTypeSelect.onChange(() -> {
            view.startBuffering();
            // Re-selecting the current format changes nothing. Otherwise the table is given the
            // new type and its extensions are redrawn.
            if (signatureTypeSelect.getSelectedValue().equals(timestampType)) {
                view.stopBuffering();
                return;
            }
            view.startBuffering();
            timestampType = signatureTypeSelect.getSelectedValue();
            filesToMarkTable.setTimestampType(timestampType);
            filesToMarkTable.updateExtensions(false);
            filesToMarkTable.update(false);
            view.stopBuffering();
        });
    }

    private void buildOperationArea() {
        // The destination callbacks set the request folder either to null or to the folder the
        // form shows.
        operationArea = new PanelOperationArea(signArea, view,
                destinationFolder,
                () -> { sameFolder = true; request.setDestinationFolder(null); },
                () -> { sameFolder = false; request.setDestinationFolder(
                        new File(destinationFolder.getValue())); },
                () -> chooseOutputFolder(), null,
                () -> {
                    // TSA settings are read again on every click, so changes saved in settings
                    // apply to the next run without rebuilding the form.
                    ClientProperties props = ClientProperties.getInstance();

                    TSAData tsaData = new TSAData();
                    String tsaPassword = props.get(ServerProperties.TSA_PASSWORD, "");
                    tsaData.setTSAUser(props.get(ServerProperties.TSA_ACCOUNT, ""));
                    tsaData.setTSAUrl(props.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
                    tsaData.setTSAPolicy(props.get(ServerProperties.TSA_POLICY, ""));
                    tsaData.setTSAPassword(props.get(ServerProperties.TSA_PASSWORD, ""));

                    // The preference defaults to "true" here, so a missing value counts as same
                    // folder. The prompt only happens when the preference is explicitly "false"
                    // and no folder is known. If the dialog still leaves it empty, the run is
                    // abandoned.
                    if (
                            "false".equals(
                                    ClientProperties.getInstance().get(
                                            UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true")
                            ) && (destinationFolder.getValue() == null ||
                                    destinationFolder.getValue().isEmpty())) {
                        chooseOutputFolder();
                        if (destinationFolder.getValue() == null ||
                                destinationFolder.getValue().isEmpty()) {
                            return;
                        }
                    }

                    // The request takes the handler's current list and the format picked in the
                    // select, together with the TSA data just read.
                    request.setFiles(filesToMarkHandler.getFileList());
                    request.setMarkType(timestampType);
                    request.setTsaData(tsaData);

                    // With a stored password, marking runs at once and an outcome panel opens.
                    // Without one, the credentials panel is given the request and the file count
                    // instead.
                    if (tsaPassword != null && !tsaPassword.isEmpty()) {
                        try {
                            OperationResult outcome =
                                    TimestampFacade.mark(request);
                            showStepContainer();
                            TimestampOutcomePanel outcomePanel =
                                    new TimestampOutcomePanel(stepContainer, view,
                                            filesToMarkHandler.getFileList(),
                                            outcome, timestampType);
                            // When the outcome panel closes, successful files leave the list and
                            // the rest stay for another try. For example, with 3 files and 2
                            // successes, those 2 are removed and 1 stays; with 3 successes, the
                            // list is cleared.
                            outcomePanel.onClose(() -> {
                                List<FileToSign> removed = new ArrayList<>();
                                for (FileToSign file : filesToMarkHandler.getFileList()) {
                                    if (file.getSignResult().getLevel().equals(StatusLevel.SUCCESS)) {
                                        removed.add(file);
                                    }
                                }
                                if (removed.size() == filesToMarkHandler.getFileList().size()) {
                                    filesToMarkHandler.clear();
                                } else {
                                    filesToMarkHandler.removeAll(removed);
                                }
                                hideStepContainer();
                            });
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                            // No outcome panel opens, so an error alert says the marking failed.
                            Listener<Event> close = ev -> hideStepContainer();
                            showStepContainer();
                            CGAlert.builder(view).setAlertId("timestamp_markErrorAlert").setParent(stepContainer)
                                    .setTitle(i18n.get("timestamp_outcome_panel__error__label"))
                                    .setBodyText(i18n.get("capi_exception__file_write_error")).setType(CGAlert.AlertType.ERROR)
                                    .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, close))
                                    .setOnClose(close).build();
                        }
                    } else {
                        // The credentials panel opens in the step container, and closing it only
                        // hides the container.
                        showStepContainer();
                        TimestampInsertCredentialsPanel panel =
                                new TimestampInsertCredentialsPanel(
                                        stepContainer, filesToMarkHandler.getFileList().size(),
                                        request, view);
                        panel.onClose(() -> hideStepContainer());
                    }
                }, i18n.get("timestamp_form__button__sign"));

        // Applies the same-folder preference when the form is built (it defaults to "false" here).
        // Setting sameFolder stops the folder listener from overriding the null destination.
        if ("true".equals(
                ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false")
        )) {
            sameFolder = true;
            request.setDestinationFolder(null);
        }
        // Folder changes reach the request while the form's checkbox is unticked. A null value is
        // ignored, so clearing destinationFolder in showLoadForm leaves the request untouched.
        destinationFolder.addListener(new ObservableListener<String>() {
            @Override
            protected void run(String folderPath) {
                if (folderPath != null && !sameFolder) {
                    log.debug("New destination folder set {}", folderPath);
                    request.setDestinationFolder(new File(folderPath));

                }
            }
        });
    }

    /**
     * Each showing shows the signing area, switches the drop area to its compact style and
     * reapplies the same-folder preference, so the operation area and the request agree with the
     * stored setting.
     */
    private void showForm() {
        log.debug("Show timestamp form");
        signArea.setVisible(true);
        dragAndDropArea.setSignatureLikeStyle();
        view.execute("timestamp_resize();");
        if ("true".equals(
                ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false")
        )) {
            operationArea.setOutFolderSameAsSource();
            sameFolder = true;
            request.setDestinationFolder(null);
        }
    }

    private void showLoadForm() {
        // The format options are removed here and are added again by onFilesChanged when files
        // arrive. Clearing the folder lets the next batch take its first file's parent as the
        // default.
        signatureTypeSelect.removeAllOptions();
        operationArea.hideNextButton();
        operationArea.hideChangeFolderButton();
        destinationFolder.setValue(null);
        filesToMarkTable.update(false);
        log.debug("Show timestamp load form");
        view.startBuffering();
        signArea.setVisible(false);
        dragAndDropArea.setLoadStyle();
        view.stopBuffering();
    }

    private void showStepContainer() {
        // While a panel is shown in the step container, drag and drop is off, so drops cannot
        // change the file list underneath it.
        view.setDragAndDropEnabled(false);
        stepContainer.setVisible(true);
    }

    private void hideStepContainer() {
        view.setDragAndDropEnabled(true);
        stepContainer.setVisible(false);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void remove() {
        // Either container, or both, may exist depending on whether the TSA was configured at load
        // time or later through settings, hence the null checks.
        if (tsaNotConfiguredContainer != null) {
            tsaNotConfiguredContainer.remove();
        }
        if (signArea != null) {
            signArea.remove();
        }
    }

    private void onFilesChanged(List<FileToSign> changedList) {
        // An empty list returns the form to the load view. Otherwise the signing view is shown and
        // the file destinations are refreshed.
        if (!changedList.isEmpty()) {
            // Only an empty folder is replaced. For example, if the first file sits in /docs, the
            // folder becomes /docs even when later files are elsewhere, and it stays until
            // showLoadForm clears it.
            if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
                destinationFolder.setValue(changedList.get(0).getParent());
            }
            timestampType  = signatureTypeSelect.getSelectedValue();
            view.startBuffering();
            operationArea.showNextButton();
            operationArea.focusNextButton();
            operationArea.showChangeFolderButton();
            showForm();
            view.stopBuffering();
            // The options are missing only after showLoadForm removed them. They are added back,
            // and the previous format is restored when it is among the values; otherwise the first
            // option is selected.
            if (signatureTypeSelect.getOptionIDs().isEmpty()) {
                signatureTypeSelect.addOption(TimestampType.TSD, TimestampType.TSD.name(),
                        signatureTypeSelect.getId() + TimestampType.TSD.name());
                signatureTypeSelect.addOption(TimestampType.TSR, TimestampType.TSR.name(),
                        signatureTypeSelect.getId() + TimestampType.TSR.name());
                if (timestampType == null) {
                    signatureTypeSelect.selectFirst();
                } else {
                    if (signatureTypeSelect.getValues().contains(timestampType)) {
                        signatureTypeSelect.setSelected(timestampType);
                    } else {
                        signatureTypeSelect.selectFirst();
                    }
                }
            }
            // Runs after the select is rebuilt, so every file's extension comes from the format
            // that is now selected.
            updateFileDestinations();
            filesToMarkTable.update(false);
        } else {
            showLoadForm();
        }
    }

    private void chooseOutputFolder() {
        // The dialog starts at the filesystem root on non-Windows systems, and at the SystemDrive
        // environment value on Windows.
        String initialPath = "/";
        if (Platform.isWindows()) {
            initialPath = System.getenv("SystemDrive");
        }
        DirectoryDialog dCh = new DirectoryDialog(view,
                i18n.get("timestamp_form__folder_browse__change_folder"));
        dCh.setInitialDirectory(initialPath);
        String destinationCartellaScelta = dCh.show();
        if (destinationCartellaScelta != null) {
            try {
                // A trailing separator is added, so "C:\Out" becomes "C:\Out\" before the check,
                // and that form is what gets stored.
                if (!destinationCartellaScelta.endsWith(File.separator)) {
                    destinationCartellaScelta += File.separator;
                }
                if (isWritableDirectory(
                        new File(destinationCartellaScelta))) {
                    // A valid choice only updates the observable. The listener forwards it to the
                    // request unless the same-folder option is active.
                    destinationFolder.setValue(destinationCartellaScelta);
                } else {
                    // An unwritable choice leaves the folder unchanged and shows an error alert in
                    // the step container. Closing the alert by button or close action hides the
                    // container again.
                    Listener<Event> close = e -> hideStepContainer();
                    showStepContainer();
                    view.startBuffering();
                    CGAlert.
                            builder(view).
                            setAlertId("alertInvalidFolderTimestamp").
                            setParent(stepContainer).
                            setTitle(i18n.get("timestamp_form__button__change_folder__invalid_dest__title")).
                            setBodyText(i18n.get("timestamp_form__button__change_folder__invalid_dest__message")).
                            setType(CGAlert.AlertType.ERROR).
                            setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"),
                                    true, close)).
                            setOnClose(close).
                            build();
                    view.stopBuffering();
                }
            } catch (Throwable t) {
                // Any failure from checking or alerting is logged and the previous folder is kept.
                log.error(t.getMessage(), t);
            }
        }
    }

    // Probes writability by creating and then deleting a temporary file in the directory.
    private static boolean isWritableDirectory(File directory) {
        // Returns true only when the path is a directory and the probe file was newly created
        // there. A non-directory, a false result from createNewFile, or an IOException gives
        // false, and that IOException is logged without a stack trace.
        boolean result = false;
        if (directory.isDirectory()) {
            try {
                File test =
                        new File(directory.getAbsolutePath() + File.separator +
                                "Dummy_test_filedjsjfkdskk.fff");
                result = test.createNewFile();
                Files.deleteIfExists(test.toPath());
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        return result;
    }

    private void updateFileDestinations() {
        for (FileToSign fileToSign : filesToMarkHandler.getFileList()) {
            // Each file keeps its own name as the output name and gets the extension of the
            // selected format.
            fileToSign.setDestinationFileName(fileToSign.getName());
            fileToSign.setDestinationFileExtension(
                    signatureTypeSelect.getSelectedValue().getExtension());
        }
    }

    @Override
    public void onClose(Runnable onClose) {
    }
}
