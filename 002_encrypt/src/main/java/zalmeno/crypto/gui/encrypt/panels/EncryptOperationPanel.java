/*
 * Builds and drives the recipient-selection step of file encryption: the panel gathers
 * certificates from an LDAP search modal, a file dialog, a smart card, or dropped files and
 * folders, then encrypts the files in the shared files handler for the chosen recipients. Each
 * source ends in the shared certificate handler, mostly through filterAndAddCertificates, which
 * sets aside non-encryption certificates and asks in a warning alert whether to add them anyway.
 * Modals and alerts are parented on the hidden loading container, and showLoadingIndicator and
 * hideLoadingIndicator bracket them while switching the view's drag and drop off and on. The Next
 * button follows the selection state shared with the certificate column, and clicking it runs the
 * encryption and passes the result to an outcome panel. Closing restores the controller's
 * drag-and-drop callbacks captured at construction and empties the certificate handler.
 */
package zalmeno.crypto.gui.encrypt.panels;

import zalmeno.crypto.gui.encrypt.model.CertsForEnryptHandler;
import zalmeno.crypto.gui.encrypt.model.FilesToEncryptHandler;
import zalmeno.crypto.gui.encrypt.tableview.CertificateForEncryptColumn;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.form.settings.LdapCertificateResult;
import zalmeno.crypto.gui.form.settings.LdapModalController;
import zalmeno.crypto.gui.functionality.EncryptFacade;
import zalmeno.crypto.gui.model.EncryptRequest;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.CertificateUtils;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every widget is created once in the constructor; the other methods are helpers that the
 * constructor's callbacks call.
 */
public class EncryptOperationPanel extends ClosablePanel{

    /**
     * Resolves every label, title and alert text; the two-argument get calls put an escaped
     * certificate name or an HTML list into the message.
     */
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");
    public final static Logger logger = LoggerFactory.getLogger(EncryptOperationPanel.class);

    private DivContainer mainContainer;
    private DivContainer operationContainer;
    private DivContainer recipientsContainer;
    private DivContainer onlineListContainer;
    private DivContainer certsListContainer;
    private DivContainer buttonsContainer;
    private DivContainer loadingContainer;
    private Button previousButton;
    private Button nextButton;
    private CGCheckBox onlyValidCheckBox;

    private CGMenuBar menuBar;
    private DragAndDropArea dragAndDropArea;
    private View view;
    private CertificateForEncryptColumn certificateColumn;
    /**
     * Both handlers come from getInstance, so their contents outlive this panel: the constructor
     * reads whatever is already there, and clearing happens only on Previous, on outcome close and
     * in closeInternal.
     */
    private final FilesToEncryptHandler filesHandler = FilesToEncryptHandler.getInstance();
    private final CertsForEnryptHandler certsHandler = CertsForEnryptHandler.getInstance();
    private DOMElement parentElement;

    /**
     * Starts false to match the unchecked checkbox; the checkbox's onChange writes it and the
     * certificate column receives it.
     */
    private final ObservableObject<Boolean> onlyValidState = new ObservableObject<>(false);
    /**
     * Shared with the certificate column; the listener added in the constructor is what enables or
     * disables Next when it changes.
     */
    private final ObservableObject<Boolean> certsSelectedState = new ObservableObject<>(false);

    private BaseController controller;
    private Listener<Event> dropListener;

    /**
     * The controller's drag callbacks as they were before this panel existed, restored by
     * closeInternal.
     */
    private Runnable previousOnDragEnter;
    private Runnable previousOnDragLeave;

    /**
     * Caller-supplied request that is filled with files and certificates only when Next is
     * clicked, then passed to EncryptFacade.
     */
    private EncryptRequest request;


    public EncryptOperationPanel(DOMElement parentElement, View view, BaseController controller, EncryptRequest request) {

        this.view = view;
        this.parentElement = parentElement;
        this.controller = controller;
        this.request = request;

        // Captured before DragAndDropArea is built with the same controller, so closeInternal can
        // put back exactly these values.
        previousOnDragEnter = controller.getOnDragEnter();
        previousOnDragLeave = controller.getOnDragLeave();
        dropListener = controller.getDropListener();

        // Opens the buffering that the stopBuffering call at the end of the constructor closes;
        // every element below is built between the two calls.
        view.startBuffering();

        mainContainer = new DivContainer("crypt_CryptOperationPanel_mainContainer", parentElement, view);
        mainContainer.addClass("crypt_CryptOperationPanel_mainContainer");
        {
            // Created first so it sits before operationContainer inside mainContainer; it holds no
            // content and only carries the dummy class.
            DivContainer dummyContainer = new DivContainer("crypt_CryptOperationPanel_dummy", mainContainer,view);
            dummyContainer.addClass("dummy");
        }
        operationContainer = new DivContainer("crypt_CryptOperationPanel", mainContainer, view);
        operationContainer.addClass("crypt_CryptOperationPanel");

        // The title depends on the file count at construction: one file gives the single title,
        // otherwise the count is formatted into the multiple title, so three files put 3 into that
        // message and zero files also use it.
        menuBar = CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(filesHandler.getList().size() == 1 ?
                        i18n.get("encrypt_operation_panel__title_single__menubar") :
                        String.format(i18n.get("encrypt_operation_panel__title_multiple__menubar"), filesHandler.getList().size()))
                .setIsMaximizable(false)
                .setIsMinimizable(true)
                .setParent(operationContainer)
                .setOnExitClick(x -> close())
                .setView(view)
                .build();


        DivContainer windowArea = new DivContainer("crypt_CryptOperationPanel_windowArea", operationContainer, view);
        windowArea.addClass("crypt_CryptOperationPanel_windowArea");

        {
            //top div
            {

                // First row: the three recipient sources, LDAP, certificate file and smart card.
                recipientsContainer = new DivContainer("crypt_choose_recipients_div", windowArea, view);
                recipientsContainer.addClass("crypt_operation_panel_first_row");

                // button elem
                {
                    Button addFromLdapButton = new Button("crypt_CryptOperationPanel_addFromLdapButton",
                            recipientsContainer, view, () -> i18n.get("encrypt_operation_panel__search_ldap"));
                    addFromLdapButton.addClass("cg-button-secondary");
                    addFromLdapButton.addClass("crypt_addFromLdap");

                    // Shows the loading indicator, then opens the LDAP modal inside
                    // loadingContainer with the current recipient list.
                    addFromLdapButton.onClick(x -> {
                        showLoadingIndicator();

                        // Receives the modal's outcome; the listener registered below reacts when
                        // a value is set.
                        final ObservableObject<LdapCertificateResult> resultHolder = new ObservableObject<>();

                        view.startBuffering();

                        LdapModalController ldapController = new LdapModalController(
                                loadingContainer,
                                logger,
                                view,
                                certsHandler.getList(),
                                true,
                                resultHolder);

                        // The whole operation area is hidden while the modal is open and shown
                        // again by the modal's onClose callback.
                        operationContainer.setVisible(false);
                        view.stopBuffering();

                        // Closing the modal removes it, restores the operation area and turns drag
                        // and drop back on.
                        ldapController.onClose(() -> {
                            ldapController.remove();
                            operationContainer.setVisible(true);
                            hideLoadingIndicator();
                        });

                        resultHolder.addListener(new ObservableListener<>() {
                            @Override
                            protected void run(LdapCertificateResult newValue) {

                                // certsToAdd become the new certificates and certsToRemove are
                                // passed as the ones to replace, so the LDAP search can both add
                                // and drop recipients.
                                filterAndAddCertificates(
                                        newValue.getCertsToAdd(),
                                        newValue.getCertsToRemove());
                            }
                        });
                    });
                }
                {
                    Button addFromFileButton = new Button("crypt_CryptOperationPanel_addFromFileButton",
                            recipientsContainer,view, () -> i18n.get("encrypt_operation_panel__add_file"));
                    addFromFileButton.addClass("cg-button-secondary");
                    addFromFileButton.addClass("crypt_addFromFile");

                    // Same handler as a click on the empty drop area, so both open the same
                    // certificate file dialog.
                    addFromFileButton.onClick(x -> {
                        chooseCertificateFiles(view);
                    });
                }
                {
                    Button addFromSmartCardButton = new Button("crypt_CryptOperationPanel_addFromSmartCardButton",
                            recipientsContainer, view, () -> i18n.get("encrypt_operation_panel__add_smartcard"));
                    addFromSmartCardButton.addClass("cg-button-secondary");
                    addFromSmartCardButton.addClass("crypt_addFromSC");

                    addFromSmartCardButton.onClick(x -> {
                        // The card monitor is started before the smart card panel opens, and the
                        // panel is hosted in loadingContainer, made visible here.
                        CardMonitor.start();
                        loadingContainer.setVisible(true);
                        //apri popup
                        EncryptSmartcardPanel smartCardPanel = new EncryptSmartcardPanel(loadingContainer, view);
                        // On close, a null selection or one already in the handler only removes
                        // the panel and hides the loading container.
                        smartCardPanel.onClose(() -> {

                            SourcedCertificate selectedCertificate = smartCardPanel.getSelectedCertificate();

                            // dobbiamo inserire selectedCertificates dentro alla tabella
                            if (selectedCertificate != null && !certsHandler.contains(selectedCertificate)) {

                                //Controllo se il certificato selezionato è di cifratura
                                if (CertificateUtils.isCipherCertificate(selectedCertificate)) {
                                    // An encryption certificate from the card is added directly,
                                    // without going through filterAndAddCertificates.
                                    certsHandler.add(selectedCertificate);
                                    smartCardPanel.remove();
                                    hideLoadingIndicator();

                                } else {
                                    // The name is HTML-escaped because the alert body is HTML:
                                    // filterAndAddCertificates fills the same kind of body with
                                    // list markup.
                                    String escapedCertName= StringEscapeUtils.escapeHtml4(selectedCertificate.getName());
                                    String bodyText = i18n.get("encrypt_operation_panel__not_ciph_certificate",escapedCertName);
                                    showLoadingIndicator();
                                    ArrayList<SourcedCertificate> wrongList= new ArrayList<>();
                                    wrongList.add(selectedCertificate);

                                    // Empty final and replace lists mean that Yes adds only this
                                    // card certificate and No or closing adds nothing; the loading
                                    // container stays visible until the alert's handlers hide it.
                                    showWrongCertificatesAlert(wrongList, new ArrayList<>(), new ArrayList<>(), bodyText);
                                    smartCardPanel.remove();
                                }

                            }else {
                                smartCardPanel.remove();
                                hideLoadingIndicator();
                            }
                        });
                    });
                }

            }
            {
                // seconda riga
                onlineListContainer = new DivContainer("choose_online_list_div", windowArea, view);
                onlineListContainer.addClass("crypt_operation_panel_second_row");

                // Second row: the checkbox whose state the column receives through onlyValidState.
                onlyValidCheckBox = new CGCheckBox("crypt_only_valid_certs_cb", onlineListContainer,
                        view, i18n.get("encrypt_operation_panel__only_valid_cert"));
                onlyValidCheckBox.addClass("crypt_operation_panel_second_cb");

                // Copies the checkbox value into the shared observable on every change.
                onlyValidCheckBox.onChange(() -> onlyValidState.setValue(onlyValidCheckBox.isChecked()));

                // certificateColumn container
                // contenitore nomi colonne
                {
                    certsListContainer = new DivContainer("crypt_certs_list_div", windowArea, view);
                    certsListContainer.addClass("crypt_operation_panel_third_row");

                    // The column receives both shared states: it gets onlyValidState and shares
                    // certsSelectedState with Next's listener.
                    certificateColumn = new CertificateForEncryptColumn(certsListContainer, "", view,
                            onlyValidState, certsSelectedState);

                    certificateColumn.setOnCertChangeListener(newValue -> {
                        // The listener delivers the column's current certificate
                        // list. A null or empty list shows the drop area again.
                        if (newValue == null || newValue.isEmpty()) {
                            showDragAndDropArea(certificateColumn.getDivBodyContent());
                        } else {
                            showCertificateList(certificateColumn.getDivBodyContent());
                        }
                    });

                    // contenitore drag and drop
                    dragAndDropArea = new DragAndDropArea(certificateColumn.getDivContainer(), view,
                            this.controller, i18n.get("drag_drop_sign_area__line_1") );
                    dragAndDropArea.setButtonText(i18n.get("crypt_drag_drop_area_button"));
                    dragAndDropArea.setEncryptPanelStyle();

                    dragAndDropArea.onClickEvent(() -> {
                        chooseCertificateFiles(view);
                    });

                    // Collects certificates from dropped paths, then chooses among three outcomes:
                    // an error alert when nothing was read, a partial-failure alert when some
                    // files had an unsupported extension, or direct filtering.
                    dragAndDropArea.onDropEvent(x -> {

                        // A null file list makes the whole handler do nothing.
                        String[] multipleFiles = x.getFileList();
                        List <SourcedCertificate> cert = new ArrayList<>();
                        boolean addAlert = false;
                        if (multipleFiles!=null){

                            for (String path : multipleFiles) {

                                File filePath = new File(path);

                                //if it is a folder
                                if (filePath.isDirectory()) {

                                    /*
                                     * Dalla cartella prendo solo i file .cer, .pem e .crt
                                     * che non siano link simbolici.
                                     */
                                    File[] filesList = filePath.listFiles(
                                            new FileFilter() {
                                                @Override
                                                public boolean accept(File pathname) {
                                                    // Accepts regular, non-symlink files whose names end
                                                    // in .cer, .pem or .crt; the suffix check is
                                                    // case-sensitive, so a name ending in .CER is
                                                    // skipped.
                                                    if( pathname.isFile() && !Files.isSymbolicLink(pathname.toPath()) &&
                                                            (pathname.getName().endsWith(".cer") ||
                                                                    pathname.getName().endsWith(".pem") ||
                                                                    pathname.getName().endsWith(".crt")) )
                                                        return true;
                                                    return false;
                                                }
                                            });

                                    // Files in the folder that fail to parse are skipped silently
                                    // and set no alert flag.
                                    for (File file : filesList) {

                                        SourcedCertificate certificate = readCertificate(file);
                                        if (certificate != null) {
                                            cert.add(certificate);
                                        }
                                    }

                                //if it is a file
                                } else if (filePath.isFile() && !Files.isSymbolicLink(filePath.toPath()) && filePath.exists()) {

                                    //verify various accepted certificate extension to proceed
                                    if (path.endsWith(".cer") || path.endsWith(".pem") || path.endsWith(".crt")){

                                        SourcedCertificate certificate = readCertificate(new File(path));
                                        if (certificate != null){
                                            cert.add(certificate);
                                        }

                                    //if extension is different generate error message
                                    }else{
                                        // Records that a dropped file had an unsupported
                                        // extension, which selects the partial-failure alert
                                        // below. The remaining files are still read.
                                        addAlert = true;
                                    }
                                }
                            }

                            //Se l'array certs è vuoto nessun certificato valido
                            //è stato letto, quindi mostro l'alert di errore.
                            if(cert.isEmpty()){
                                // A folder with no matching files, or a drop of only unsupported
                                // files such as notes.txt, ends here with the error alert.
                                showLoadingIndicator();
                                view.startBuffering();

                                // One listener serves both the close button and the alert's own
                                // close, so either way only hides the loading indicator.
                                Listener<Event> closeAlert = (event) -> {

                                    hideLoadingIndicator();
                                };

                                CGAlert.builder(view)
                                        .setAlertId("alertInvalidFormatAllEncrypt")
                                        .setParent(loadingContainer)
                                        .setTitle(i18n.get("crypt_alert_title"))
                                        .setBodyText(i18n.get("crypt_alert_body_1"))
                                        .setType(CGAlert.AlertType.ERROR)
                                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, closeAlert))
                                        .setOnClose(closeAlert)
                                        .build();

                                view.stopBuffering();

                            }else{

                                //Nel caso dove certs non è vuoto ma siamo riusciti a registrare
                                //che è stata presa una estensione non supportata, allora si va
                                //a mostrare l'alert per dire che sono stati inseriti dei certificati
                                //diversi da quelli accetati
                                if (addAlert){

                                    // Example: dropping a.pem and notes.txt reads one certificate
                                    // and sets addAlert, so this alert appears first and a.pem is
                                    // added only when it is dismissed.
                                    showLoadingIndicator();
                                    view.startBuffering();

                                    Listener<Event> closeAlert = (event) -> {

                                        hideLoadingIndicator();
                                        // The certificates read are filtered and added only after
                                        // the alert closes, through either close path.
                                        filterAndAddCertificates(cert, new ArrayList<>());

                                    };

                                    CGAlert.builder(view)
                                            .setAlertId("alertInvalidFormatSomeEncrypt")
                                            .setParent(loadingContainer)
                                            .setTitle(i18n.get("crypt_alert_title"))
                                            .setBodyText(i18n.get("crypt_alert_body_2"))
                                            .setType(CGAlert.AlertType.ERROR)
                                            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, closeAlert))
                                            .setOnClose(closeAlert)
                                            .build();
                                    view.stopBuffering();

                                }else{
                                    // No unsupported extension was seen, so the read certificates
                                    // go straight to filtering.
                                    filterAndAddCertificates(cert, new ArrayList<>());
                                }
                            }
                        }
                    });

                }
            }
            {
                // quarta riga e pulsanti
                buttonsContainer = new DivContainer("crypt_panel_buttons_div", windowArea, view);
                buttonsContainer.addClass("crypt_operation_panel_fourth_row");

                // Fourth row: the navigation buttons.
                previousButton = new Button("crypt_CryptOperationPanel_previous_button",
                        buttonsContainer, view, () -> i18n.get("crypt__previous__button"));

                previousButton.addClass("cg-button-secondary");
                previousButton.addClass("crypt_navigation_button");
                previousButton.addClass("previous_button_crypt");


                // Discards every gathered recipient before closing the panel.
                previousButton.onClick(x -> {
                    //rimuovere qualsiasi cosa dal certsHandler
                    certsHandler.clear();
                    close();
                });

                nextButton = new Button("crypt_CryptOperationPanel_next",
                        buttonsContainer, view, () -> i18n.get("crypt__next__button"));

                nextButton.addClass("cg-button");
                nextButton.addClass("crypt_navigation_button");
                nextButton.addClass("next_button");
                // Starts disabled; the check after the rows are built may enable it at once.
                nextButton.setDisable(true);

                // Encrypts synchronously on the click, then swaps this panel for the outcome
                // panel.
                nextButton.onClick(x -> {
                    // creare un encryptOutcomePanel
                    // farlo anche svuotando l'handler dei file
                    request.setFiles(filesHandler.getList());
                    // Recipients are taken from the column's selection, not from the whole handler
                    // list.
                    request.setCertificates(certificateColumn.getSelectedCerts());
                    OperationResult result = EncryptFacade.encrypt(request);

                    // The panel is hidden rather than removed; the outcome panel is built under
                    // the same parent and closes this panel when it closes.
                    mainContainer.setVisible(false);
                    EncryptOutcomePanel outcomePanel = new EncryptOutcomePanel(parentElement, view, filesHandler.getList(), result);

                    outcomePanel.onClose(() -> {
                        // Both shared handlers are emptied here, so the next encryption starts
                        // with no files and no recipients.
                        certsHandler.clear();
                        filesHandler.clear();
                        close();
                    });
                });

                certsSelectedState.addListener(new ObservableListener<Boolean>() {
                    @Override
                    protected void run(Boolean newValue) {
                        // Next is enabled exactly while the shared state is true.
                        nextButton.setDisable(!newValue);
                    }
                });
            }
        }
        // certificate list section
        if (certsHandler.getList().isEmpty()){
            showDragAndDropArea(certificateColumn.getDivBodyContent());
            nextButton.setDisable(true);
        }else{
            showCertificateList(certificateColumn.getDivBodyContent());
            nextButton.setDisable(false);
        }

        // Built last inside mainContainer and hidden; the callbacks that use it as a parent for
        // modals and alerts run only after the constructor returns.
        loadingContainer = new DivContainer("stepContainer_loading_settingsCerts", mainContainer, view);
        loadingContainer.addClass("stepContainer");
        loadingContainer.addClass("stepContainerTextAlignCenter");
        loadingContainer.setVisible(false);

        view.stopBuffering();
        // Focus goes to the main container so that its key-press handler, closeOnEsc, receives
        // keys.
        mainContainer.focus();
        mainContainer.onKeyPress(closeOnEsc);
    }

    /**
     * Splits newCerts into encryption certificates and wrong ones, adds the first directly when no
     * wrong ones exist, and otherwise defers everything to the warning alert. Example: newCerts A
     * (encryption), B (not encryption, not yet present) and C (not encryption, already present)
     * leave wrong as B and newCerts as A and C.
     */
    private void filterAndAddCertificates(List<SourcedCertificate> newCerts, List<SourcedCertificate> oldCerts) {
        List<SourcedCertificate> wrongCertificates = new ArrayList<>();
        for (SourcedCertificate tempCertificate : newCerts) {
            // A certificate already in the handler is never flagged, even if it is not an
            // encryption certificate.
            if (!certsHandler.getList().contains(tempCertificate) && !CertificateUtils.isCipherCertificate(tempCertificate)) {
                wrongCertificates.add(tempCertificate);
            }
        }

        // newCerts is changed in place, and this same list object is later passed on as
        // finalCertsList.
        newCerts.removeAll(wrongCertificates);

        if (wrongCertificates.isEmpty()) {
            // oldCerts and newCerts are passed to replaceAll in that order, the same order the
            // alert handlers use.
            certsHandler.replaceAll(oldCerts, newCerts);
        } else {

            String bodyText;
            // One wrong certificate gives the single message with its escaped name; two or more
            // are listed as escaped entries in an HTML list.
            if (wrongCertificates.size() == 1) {
                bodyText = i18n.get("encrypt_operation_panel__not_ciph_certificate", StringEscapeUtils.escapeHtml4(wrongCertificates.get(0).getName()));
            } else {
                StringBuilder builder = new StringBuilder("<ul>");
                for (Certificate cert : wrongCertificates) {
                    builder.append("<li>")
                            .append(StringEscapeUtils.escapeHtml4(cert.getName()))
                            .append("</li>");
                }
                builder.append("</ul>");
                bodyText = i18n.get("encrypt_operation_panel__not_ciph_certificates", builder.toString());
            }

            // The indicator is shown before the alert, and each of the alert's three exits hides
            // it again.
            showLoadingIndicator();

            showWrongCertificatesAlert(wrongCertificates, newCerts, oldCerts, bodyText);
        }
    }

    /**
     * Each exit updates the handler: No and closing keep only finalCertsList, while Yes first
     * appends the wrong certificates to it.
     */
    private void showWrongCertificatesAlert(List<SourcedCertificate> wrongCertificates, List<SourcedCertificate> finalCertsList, List<SourcedCertificate> toRemoveCertificates, String bodyText) {

        CGAlert.builder(view)
                .setAlertId("crypt_CryptOperationPanel_wrongCertAlert")
                .setTitle(i18n.get("crypt_alert_title"))
                .setBodyText(bodyText)
                .setCustomBodyClass("crypt_CryptOperationPanel_wrongCertAlert_body")
                .setParent(loadingContainer)
                .setPrimaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__no"), true,
                        (event) -> {

                            // No adds the certificates without the non-encryption ones.
                            certsHandler.replaceAll(toRemoveCertificates, finalCertsList);
                            hideLoadingIndicator();
                        }
                ))
                .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__yes"), false,
                        (event) -> {
                            //clicking on yes, the non-cipher certificates are added too
                            finalCertsList.addAll(wrongCertificates);
                            // After the addAll above, finalCertsList also holds the wrong
                            // certificates, so in the earlier example the handler receives A, C
                            // and B.
                            certsHandler.replaceAll(toRemoveCertificates, finalCertsList);
                            hideLoadingIndicator();
                        }
                ))
                .setType(CGAlert.AlertType.WARNING)
                .setOnClose(x -> {
                    // Dismissing the alert has the same effect as No.
                    certsHandler.replaceAll(toRemoveCertificates, finalCertsList);
                    hideLoadingIndicator();
                }).build();
    }

    /**
     * Reads the whole file and builds a certificate tagged as coming from a file; a read error or
     * a CapiException is logged and gives null, and every caller skips null results.
     */
    private static SourcedCertificate readCertificate(File file) {
        SourcedCertificate certificate = null;
        try {

            byte[] bytes = FileUtils.readFileToByteArray(file);
            certificate = new SourcedCertificate(bytes, SourcedCertificate.CertificateSource.FILE);

        } catch (CapiException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return certificate;
    }

    /**
     * Paired with hideLoadingIndicator: drag and drop on the view is off while the loading
     * container, which hosts modals and alerts, is visible.
     */
    private void showLoadingIndicator() {
        view.setDragAndDropEnabled(false);
        loadingContainer.setVisible(true);
    }

    private void hideLoadingIndicator() {
        view.setDragAndDropEnabled(true);
        loadingContainer.setVisible(false);
    }

    /**
     * Only detaches the DOM; it neither restores the controller callbacks nor clears the handlers,
     * which closeInternal does.
     */
    public void remove() {

        mainContainer.remove();
    }

    /**
     * Puts back the three controller callbacks captured in the constructor, empties the
     * certificate handler and closes the menu bar; the files handler is left as it is.
     */
    @Override
    protected void closeInternal() {

        controller.setOnDragEnter(previousOnDragEnter);
        controller.setOnDragLeave(previousOnDragLeave);
        controller.setDropListener(dropListener);

        certsHandler.clear();
        menuBar.close();
    }

    /**
     * Reads every chosen path into a certificate and sends the readable ones to
     * filterAndAddCertificates; unlike the drop path it checks no extension and shows no alert for
     * files it cannot read.
     */
    private void chooseCertificateFiles(View view) {

        FileDialog fileDialog = new FileDialog(view, i18n.get("drag_drop_area__cert_browse"),
                new String[]{"*.cer;*.crt;*.pem", "*.*"});
        List<String> paths = fileDialog.showOpenDialog(true);

        // A null result skips everything, so nothing is added.
        if (paths != null) {

            List<SourcedCertificate> certificates = new ArrayList<>();
            for (String path : paths) {

                SourcedCertificate certificate = readCertificate(new File(path));
                if (certificate != null) {
                    certificates.add(certificate);
                }
            }
            filterAndAddCertificates(certificates, new ArrayList<>());
        }
    }

    /**
     * Shows the list and hides the drop area; showDragAndDropArea does the reverse, so only one of
     * the two is ever visible.
     */
    private void showCertificateList(DOMElement certListElement) {
        certListElement.setVisible(true);
        dragAndDropArea.setVisible(false);
    }

    private void showDragAndDropArea(DOMElement certListElement) {
        certListElement.setVisible(false);
        dragAndDropArea.setVisible(true);
    }

}
