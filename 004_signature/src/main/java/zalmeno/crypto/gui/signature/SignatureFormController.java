/*
 * Drives a signature form in which the user gathers files, picks a signature type, format and
 * output folder, and starts signing. Files added by browsing or dropping go into the shared
 * FilesToSignHandler list, and its listener calls updateFileList, which rebuilds the offered types
 * and the form state. Choices of type, time stamp and format are copied into signatureRequest
 * through applyTypeAndFormat. startSigning finishes the request and opens SignatureOperationPanel,
 * first routing through a PDF viewer on a background thread when graphic signature is ticked.
 * External mode, set with changeStatus(true), locks the form to preselectedSignType, which must be
 * set before files are listed, and recoverPanelFromExternalOperation undoes it.
 */
package zalmeno.crypto.gui.signature;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.form.common.PanelOperationArea;
import zalmeno.crypto.gui.form.draganddrop.DragAndDropArea;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureFormat;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.panels.PdfViewerPanel;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.models.FilesToSignHandler;
import zalmeno.crypto.gui.signature.panels.SignatureOperationPanel;
import zalmeno.crypto.gui.signature.tableview.FilesToSignTable;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.OfficeToolWrapper;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.DirectoryDialog;
import zalmeno.desktop.Event;
import zalmeno.desktop.FileDialog;
import zalmeno.desktop.Listener;
import zalmeno.desktop.Region;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Message;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("rawtypes")
public class SignatureFormController extends CGController {

  static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * Message bundle for every label, alert and error text built by this form.
   */
  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/signature/i18n/i18n");
  private CGMenuBar minimalMenuBar;
  private PdfViewerPanel pdfViewer = null;
  private DragAndDropArea dragAndDropArea;
  private DivContainer filesContainer;
  private DivContainer stepContainer;
  private Image loadingImage;
  private CGTooltip signTypeTooltip;
  private CGComboBox<SignatureType> signTypeSelect;
  private CGComboBox<SignatureFormat> signFormatSelect;
  private CGCheckBox graphicSignCheckbox;
  private CGCheckBox timeStampCheckbox;
  private Message formatErrorMessage;
  private FilesToSignTable filesTable;
  private PanelOperationArea operationArea;
  /**
   * Output folder shown in the operation area. Its listener copies non-null values into
   * signatureRequest only while the form's same-folder box is unticked (sameFolder false).
   */
  private final ObservableObject<String> destinationFolder = new ObservableObject<>();
  /**
   * True while outputs go next to each source document; in that state the request's destination
   * folder is kept null and destinationFolder changes are not copied into it.
   */
  private boolean sameFolder = false;
  /**
   * Replaced by a fresh request whenever the file list becomes empty, so choices made for one
   * batch do not carry over to the next.
   */
  SignatureRequest signatureRequest = new SignatureRequest();
  private String containerId;
  /**
   * Type whose settings were last applied; onSignTypeChanged only refreshes the table when the
   * selection equals it, and updateFileList uses it to keep the user's choice across list changes.
   */
  private SignatureType previousSignType = null;
  /**
   * When true, updateFileList offers only preselectedSignType and disables type, time stamp, drag
   * and drop and folder changes.
   */
  private boolean externalOperationActive = false;
  /**
   * Add and counter-signature modes are both read in startSigning; if both are set,
   * counter-signature wins because it is applied second.
   */
  private boolean addSignatureMode = false;
  private boolean counterSignMode = false;
  private Runnable onCloseCallback = null;
  /**
   * Passed as the signer path only in counter-signature mode, and reset to empty when the panel
   * recovers from an external operation.
   */
  private String requestPath = "";
  private SignatureType preselectedSignType;
  /**
   * Written by computeAvailableTypes and read by selectDefaultType to decide whether a configured
   * default PDF or XML format applies.
   */
  private boolean allXmlFiles = false;
  private boolean allPdfFiles = false;
  /**
   * While true, dropped files are refused with a warning alert instead of being added.
   */
  private boolean dragAndDropLocked = false;
  /**
   * Shared list of files to sign; this controller both reads it and reacts to its changes through
   * a listener.
   */
  private final FilesToSignHandler filesToSignHandler = FilesToSignHandler.getInstance();

  /**
   * containerId may be null; documentOnLoad then places the step container inside the main
   * container.
   */
  public SignatureFormController(BaseController controller, String containerId, List<String> cssFiles) {
    super("/zalmeno/crypto/gui/signature/SignatureForm.html", cssFiles, controller);
    this.containerId = containerId;
  }
  
  public void changeStatus(boolean flag) {
    externalOperationActive = flag;
  }

  public void setPreselectedSignType(SignatureType type) {
    preselectedSignType = type;
  }

  public void setIsAddSignature(boolean flag) {
    addSignatureMode = flag;
  }

  public void setIsCounterSignature(boolean flag) {
    counterSignMode = flag;
  }

  public void setRequestPath(String path) {
    requestPath = path;
  }

  public void setOnCloseCallback(Runnable callback) {
    this.onCloseCallback = callback;
  }

  @Override
  public void documentOnLoad() {
    view.startBuffering();

    dragAndDropArea = new DragAndDropArea("sign_mainContainer", view, this, i18n.get("drag_drop_sign_area__line_1"));
    dragAndDropArea.onClickEvent(this::browseFiles);
    dragAndDropArea.onDropEvent(this::handleDroppedFiles);
    
    filesContainer = new DivContainer("sign_signArea", "sign_mainContainer", view);
    filesContainer.addClass("signArea");
    filesContainer.setVisible(false);
    if (containerId == null) {
      containerId = "sign_mainContainer";
    }
    // The step container hosts the loading image, alerts, the PDF viewer and the operation panel,
    // and is shown over the form while those are active.
    stepContainer = new DivContainer("sign_stepContainer", containerId, view);
    loadingImage = new Image("sign_stepContainer_loadingImage", stepContainer, view);
    loadingImage.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
    loadingImage.addClass("loading_stepContainer_signop");
    loadingImage.setVisible(false);
    
    stepContainer.addClass("stepContainer");
    stepContainer.addClass("stepContainerTxtAlCentDisplayBlock");
    stepContainer.setVisible(false);
    
    DivContainer typeSelectionArea = new DivContainer("sign_typeSelectionArea", filesContainer, view);
    typeSelectionArea.addClass("typeSelectionArea");

    final Paragraph selectSignTypeParagraph =
        new Paragraph("sign_selectSignTypeParagraph", typeSelectionArea, view,
            () -> i18n.get("signature_form__select__signature_format__label"));
    selectSignTypeParagraph.addClass("selectSignTypeParagraph");

    DivContainer signTypesTooltipImageContainer =
        new DivContainer("sign_signatureTypes_tooltip_image_container", typeSelectionArea, view);
    signTypesTooltipImageContainer.addClass("sign_signatureTypes_tooltip_image_container");

    Image signTypesTooltipImage =
        new Image("sign_signatureTypes_tooltip_image", signTypesTooltipImageContainer, view);
    signTypesTooltipImage.setSource(ImageHandler.retrieveBase64Image("info.svg"));
    signTypesTooltipImage.addClass("sign_signatureTypes_tooltip_image");

    SpanContainer infoTooltipText = new SpanContainer("sign_signatureTypes_tooltip_container",
        signTypesTooltipImageContainer, view);
    // Starts with empty content; updateFileList fills it with the descriptions of the types on
    // offer.
    signTypeTooltip = new CGTooltip("sign_signatureTypes_tooltip", infoTooltipText, view, () -> {
      return "";
    });
    signTypeTooltip.addClass("info_tooltip");
    signTypeTooltip.addClass("sign_signatureTypes_tooltip");
    signTypesTooltipImage.addJavascriptEventListener("mouseover",
        "function() {showCGTooltip(\"" + signTypesTooltipImage.getId() + "\", \""
            + signTypeTooltip.getId() + "\");}");
    signTypesTooltipImage.addJavascriptEventListener("mouseleave",
        "function() {hideCGTooltip(\"" + signTypeTooltip.getId() + "\");}");
    view.execute("showCGTooltip(\"" + signTypesTooltipImage.getId() + "\", \""
        + signTypeTooltip.getId() + "\");");
    view.execute("hideCGTooltip(\"" + signTypeTooltip.getId() + "\");");

    signTypeSelect = new CGComboBox<>("sign_signatureTypes_select", typeSelectionArea, view, getBodyId(true));
    signTypeSelect.addComboBoxClass("selectSignType");
    signTypeSelect.onChange(this::onSignTypeChanged);

    graphicSignCheckbox = new CGCheckBox("sign_pdfGraphicSignature", typeSelectionArea, view,
        i18n.get("signature_form__checkbox__graphic_sign__label"));
    graphicSignCheckbox.addClass("sign_signatureTypeArea_cb");
    graphicSignCheckbox.setVisible(false);

    timeStampCheckbox = new CGCheckBox("sign_selectMark", typeSelectionArea, view,
        i18n.get("signature_form__checkbox__time_stamp__label"));
    timeStampCheckbox.addClass("sign_signatureTypeArea_cb");
    timeStampCheckbox.onChange(this::onTimeStampToggled);
    // The MARK_ALWAYS preference ticks the time stamp box by default; it is read again whenever a
    // non-empty list is shown.
    if ("true".equals(
        ClientProperties.getInstance().get(UserProperties.MARK_ALWAYS, "false"))) {
      timeStampCheckbox.check(true);
    }

    signFormatSelect = new CGComboBox<>("sign_signatureFormat_Select", typeSelectionArea, view, getBodyId(true));
    signFormatSelect.addComboBoxClass("selectSignType");
    signFormatSelect.addComboBoxClass("signatureFormatsCB");
    signFormatSelect.setVisible(false);
    // Three formats are offered; TSD is dropped for every type except CAdES and added back when
    // CAdES is chosen again.
    signFormatSelect.addOption(SignatureFormat.T, SignatureFormat.T.name(), signFormatSelect.getId() + "T");
    signFormatSelect.addOption(SignatureFormat.LT, SignatureFormat.LT.name(),
        signFormatSelect.getId() + "LT");
    signFormatSelect.addOption(SignatureFormat.TSD, SignatureFormat.TSD.name(),
        signFormatSelect.getId() + "TSD");
    // A format change is applied only through applyTypeAndFormat, which ignores the format while
    // the time stamp box is unticked.
    signFormatSelect.onChange(() -> {
       applyTypeAndFormat(signTypeSelect.getSelectedValue(), signFormatSelect.getSelectedValue());
       filesTable.updateExtensions(externalOperationActive);
       filesTable.update(externalOperationActive);
    });

    // Shown beside the time stamp box when the time stamp server settings are incomplete; its
    // close image hides it again.
    formatErrorMessage = new Message("signatureFormatsErrorMessage", typeSelectionArea, view, null);
    formatErrorMessage
        .setInnerHTML(i18n.get("signature_form__checkbox__time_stamp__error"));
    Image closeMsgImg = new Image("signatureFormatsErrorMessage_MessageImg", formatErrorMessage, view);
    closeMsgImg.setSource(ImageHandler.retrieveBase64Image("close.svg"));
    closeMsgImg.addClass("signatureFormatsErrorMessage_MessageImg");
    closeMsgImg.addJavaEventListener(DOMEvent.CLICK, e -> {
      formatErrorMessage.setVisible(false);
    }, true);
    formatErrorMessage.setClass("signatureFormatsErrorMessage");

    DivContainer filesTableContainer =
        new DivContainer("sign_filesToSignTableContainer", filesContainer, view);
    filesTableContainer.addClass("sign_filesToSignTableContainer");
    filesTable = new FilesToSignTable(filesTableContainer,
        i18n.get("signature_form__files_to_sign_table__empty_table"), this, view);

    // The second callback uses the folder shown, which is set whenever the file list is non-empty.
    operationArea = new PanelOperationArea(filesContainer, view, destinationFolder, () -> {
      // Same-folder box ticked: outputs go beside each source file, so the request's own folder is
      // cleared.
      sameFolder = true;
      signatureRequest.setDestinationFolder(null);
    }, () -> {
      sameFolder = false;
      signatureRequest.setDestinationFolder(destinationFolder.getValue() == null ? null : new File(destinationFolder.getValue()));
    }, this::changeDestinationFolder, this::recoverPanelFromExternalOperation, this::startSigning,
        i18n.get("signature_form__button__sign"));
    // The saved same-folder preference is applied at load before any files arrive, and again each
    // time the form is shown.
    if ("true".equals(ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"))) {
      sameFolder = true;
      signatureRequest.setDestinationFolder(null);
    }

    // Copies each new non-null folder into the request unless same-folder mode is on, so the
    // request follows the chooser and the initial default.
    destinationFolder.addListener(new ObservableListener<String>() {

      @Override
      protected final void run(final String dest) {
        if (dest != null && !sameFolder) {
          logger.debug("New destination folder set {}", dest); 
          signatureRequest.setDestinationFolder(new File(dest));
        }
      }
    });

    view.stopBuffering();

    // Shows files already present in the shared handler; later changes arrive through the listener
    // registered just below.
    updateFileList(filesToSignHandler.getList());

    ObservableListener<List<FileToSign>> filesListener = new ObservableListener<List<FileToSign>>() {
      @Override
      protected void run(final List<FileToSign> list) {
        updateFileList(list);
      }
    };
    filesToSignHandler.addListener(filesListener);
    view.execute("window.addEventListener(\"resize\", sign_resize);");
    view.execute("sign_loadResizable();");
  }

  /**
   * Switches from the drop area to the form and re-applies the same-folder preference, so with
   * that preference set the form always reopens in same-folder mode.
   */
  private void showSignatureForm() {
    logger.debug("Show signature form");
    filesContainer.setVisible(true);
    dragAndDropArea.setSignatureLikeStyle();
    view.execute("sign_resize();");
    if ("true".equals(ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false"))) {
      operationArea.setOutFolderSameAsSource();
      sameFolder = true;
      signatureRequest.setDestinationFolder(null);
    } 
  }

  /**
   * Prepares signatureRequest from the current mode flags and file list, then opens either the PDF
   * viewer for graphic placement or the operation panel directly.
   */
  private void startSigning() {
    logger.debug("Start signing");
    formatErrorMessage.setVisible(false);
    // The default here is "true", so the chooser is forced only when the property is explicitly
    // "false" and no folder is shown; cancelling it or choosing an unwritable folder leaves the
    // value empty and signing stops.
    if ("false".equals(ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true")) && (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty())) {
      changeDestinationFolder();
      if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
        logger.debug("No destination folder set");
        return;
      }
    }

    if (addSignatureMode) {
      signatureRequest.setSigantureOpertation(SignatureOperation.ADD_SIGN);
    }
    if (counterSignMode) {
      signatureRequest.setSigantureOpertation(SignatureOperation.COUNTER_SIGN);
      signatureRequest.setSignerPath(requestPath);
    }
    
    // ASiC-E signs all files into one container, so the request also gets the single container
    // entry created in onSignTypeChanged.
    if (SignatureType.ASICE.equals(signatureRequest.getSignatureType())) {
      signatureRequest.setAsiceFileToSign(filesToSignHandler.getAsicEFileToSign());
    }
    signatureRequest.setFileToSign(filesToSignHandler.getList());
    
    // With graphic signature ticked, the viewer is built on a separate thread; the step container
    // is shown first so the form underneath is covered meanwhile.
    if (graphicSignCheckbox.isChecked()) {
      logger.debug("Open pdf viewer");
      showStepContainer();
      new Thread(() -> {
        try {
          List<PdfViewerButtonType> buttons = new ArrayList<>(1);
          buttons.add(PdfViewerButtonType.NEXT);
          buttons.add(PdfViewerButtonType.PREVIOUS);
          
          // A failure to start the PDF loader is only logged; the viewer is still built.
          try {
            PdfLoaderServer.start();
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
          
          view.startBuffering();
          DivContainer pdfMainContainer = new DivContainer("signatureForm_pdfViewerMainContainer", stepContainer, view);
          pdfMainContainer.addClass("signatureForm_pdfViewerMainContainer");
          
          DivContainer dummyContainer = new DivContainer("signatureForm_pdfViewerDummy", stepContainer, view);
          dummyContainer.addClass("signatureForm_pdfViewerDummy");

          // Exiting from this menu bar closes the viewer; while the bar exists, setTitle sends
          // titles to it.
          minimalMenuBar = CGMenuBar.getMinimalMenuBarBuilder().setParent(pdfMainContainer).setView(view)
                  .setIsMinimizable(false).setIsMaximizable(false).setAppTitle("").setOnExitClick(o -> {
                    pdfViewer.close();
                  }).build();
          
          DivContainer pdfViewerContainer = new DivContainer("signatureForm_pdfViewerContainer", pdfMainContainer, view);
          pdfViewerContainer.addClass("signatureForm_pdfViewerContainer");
          
          view.stopBuffering();
          pdfViewer = new PdfViewerPanel(pdfViewerContainer, view, true, FilesToSignHandler.getInstance().getList(), buttons, this);
          // On close the loader is stopped and the viewer torn down; NEXT takes the viewer's file
          // list into the request and continues to the operation panel, while any other button
          // returns to the form.
          pdfViewer.onClose(() -> {
            try {
              PdfLoaderServer.stop();
              
              pdfViewer.destroy();
              pdfMainContainer.remove();
              dummyContainer.remove();

              if (PdfViewerButtonType.NEXT.equals(pdfViewer.getResultButton())) {
                signatureRequest.setFileToSign(pdfViewer.getFileToSign());
                openSignatureOperationPanel();
              } else {
                hideStepContainer();
              }

              // Clearing these lets setTitle fall back to the base controller's title.
              pdfViewer = null;
              minimalMenuBar = null;

            } catch (Throwable e) {
              logger.error(e.getMessage(), e);
            }
          });
          
        } catch (Throwable e) {
          logger.error(e.getMessage(), e);
        }
      }).start();
    } else {
      openSignatureOperationPanel();
    }
  }

  /**
   * Titles go to the viewer's menu bar only while the viewer is open.
   */
  @Override
  public void setTitle(String title) {
    if (minimalMenuBar != null) {
      minimalMenuBar.setTitle(title);
    } else {
      super.setTitle(title);
    }
  }
  
  /**
   * Runs the signing panel on the current request and reconciles the shared file list with the
   * result when the panel closes.
   */
  private void openSignatureOperationPanel() {
    logger.debug("Open SignatureOperationPanel");
    showStepContainer();
    SignatureOperationPanel panel = new SignatureOperationPanel(stepContainer, view, this.signatureRequest, getBodyId(true), this);

    panel.onClose(() -> {
      logger.debug("Close SignatureOperationPanel");
      OperationResult<FileToSign> result = panel.getSignatureResult();
      // A null result leaves the list untouched. Full success clears the list, which through the
      // listener resets the form to its empty state; otherwise only files whose own result is
      // SUCCESS are removed, leaving the failed ones ready to retry.
      if (result != null) {
        if (StatusLevel.SUCCESS.equals(result.getStatus().getLevel())) {
          logger.debug("Signature result success");
          if (externalOperationActive) {
            recoverPanelFromExternalOperation();
          }
          FilesToSignHandler.getInstance().clear();
        } else {
          logger.debug("Signature result fail");
          List<FileToSign> toRemove = new ArrayList<>();
          for (FileToSign file : result.getProcessedFiles()) {
            if (file.getSignResult() != null && StatusLevel.SUCCESS.equals(file.getSignResult().getLevel())) {
              toRemove.add(file);
            }
          }
          FilesToSignHandler.getInstance().removeAll(toRemove);
        }
      }
      hideStepContainer();
    });
  }
  
  /**
   * Also hides the step container, so every path through updateFileList that shows the loader ends
   * by hiding both.
   */
  private void hideLoadingImage() {
    loadingImage.setVisible(false);
    hideStepContainer();
  }

  /**
   * Dropping is disabled in the view while the step container covers the form, and enabled again
   * when it is hidden.
   */
  private void showStepContainer() {
    view.setDragAndDropEnabled(false);
    stepContainer.setVisible(true);
  }
  
  private void hideStepContainer() {
    view.setDragAndDropEnabled(true);
    stepContainer.setVisible(false);
  }

  /**
   * Empty list: resets the form to the drop area. Otherwise sets a default folder, rebuilds the
   * offered types, keeps or picks a selection, and refreshes the table.
   */
  private void updateFileList(final List<FileToSign> fileList) {

    if (fileList.isEmpty()) {
      // The ASiC-E container entry belongs to the previous batch, so it is dropped along with it.
      filesToSignHandler.setAsicEFileToSign(null);
      signTypeSelect.removeAllOptions();
      timeStampCheckbox.uncheck(true);
      operationArea.hideNextButton();
      destinationFolder.setValue(null);
      operationArea.hideChangeFolderButton();
      filesTable.update(externalOperationActive);
      formatErrorMessage.setVisible(false);
      previousSignType = null;

      logger.debug("Show signature load form");
      signatureRequest = new SignatureRequest();
      view.startBuffering();
      filesContainer.setVisible(false);
      dragAndDropArea.setLoadStyle();
      view.stopBuffering();
      filesTable.setApplyTsd(false);
      return;
    }

    loadingImage.setVisible(true);

    showStepContainer();
    // Card monitoring is started for every non-empty list, whichever branch follows.
    CardMonitor.start();
    
    // Only fills an empty folder, taking the parent of the first file; for files /a/x.pdf and
    // /b/y.pdf the default is /a, and a folder the user chose is kept.
    if (destinationFolder.getValue() == null || destinationFolder.getValue().isEmpty()) {
      logger.debug("Set new destination folder {}", fileList.get(0).getParent());
      destinationFolder.setValue(fileList.get(0).getParent());
    }

    // External mode offers only the preselected type and locks the controls, then returns before
    // the normal type computation.
    if (externalOperationActive) {
      view.startBuffering();
      signTypeSelect.removeAllOptions();
      signTypeSelect.addOption(preselectedSignType, preselectedSignType.getFullName(),
          signTypeSelect.getId() + preselectedSignType.name());
      signTypeSelect.selectFirst();
      final String tooltipContent = "<div>" + preselectedSignType.getDescription() + "</div>";
      signTypeTooltip.setContent(() -> {
        return tooltipContent;
      });
      operationArea.showNextButton();
      operationArea.focusNextButton();
      showSignatureForm();
      signTypeSelect.setDisabled(true);
      timeStampCheckbox.setDisable(true);
      dragAndDropArea.setDisabled(true);
      operationArea.hideSameFolderCBContainer();
      operationArea.hideChangeFolderButton();
      operationArea.showCancelButton();
      timeStampCheckbox.setVisible(false);
      operationArea.setOutFolderLarger();
      view.stopBuffering();
      filesTable.update(externalOperationActive);
      hideLoadingImage();
      return;
    }

    // Captured before options are rebuilt so the same type can be selected again if it is still on
    // offer.
    previousSignType = signTypeSelect.getSelectedValue();

    view.startBuffering();
    timeStampCheckbox.setDisable(false);
    if ("true".equals(ClientProperties.getInstance().get(UserProperties.MARK_ALWAYS, "false"))) {
      timeStampCheckbox.check(true);
    }
    operationArea.showNextButton();
    operationArea.focusNextButton();
    operationArea.showChangeFolderButton();
    timeStampCheckbox.setVisible(true);
    showSignatureForm();
    
    List<SignatureType> typesToShow = computeAvailableTypes();

    // When the offered set is unchanged, the current selection stays and only the table is
    // refreshed.
    if (!typesChanged(typesToShow)) {
      filesTable.updateExtensions(externalOperationActive);
      filesTable.update(externalOperationActive);
      view.stopBuffering();
      hideLoadingImage();
      return;
    }

    logger.debug("Signature types list changed");
    signTypeSelect.removeAllOptions();
    
    StringBuilder descBuilder = new StringBuilder();
    // ASiC-S and ASiC-E share one description, shown only once
    boolean asicDesc = false;
    for (SignatureType type : typesToShow) {
      logger.debug("Signature type {}", type.getName());
      signTypeSelect.addOption(type, type.getFullName(), signTypeSelect.getId() + type.name());
      if (SignatureType.ASICS.equals(type) || SignatureType.ASICE.equals(type)) {
        if (!asicDesc) {
          descBuilder.append(type.getDescription()).append("<br>");
          asicDesc = true;
        }
      } else {
        descBuilder.append(type.getDescription()).append("<br>");
      }
    }
    signTypeTooltip.setContent(descBuilder::toString);
    // Keeps the earlier choice when still valid; for example PAdES disappears once a .txt file
    // joins a list of PDFs, and a default is then picked.
    if (previousSignType != null && signTypeSelect.getValues().contains(previousSignType)) {
      signTypeSelect.setSelected(previousSignType);
    } else {
      selectDefaultType();
    }
    view.stopBuffering();

    hideLoadingImage();
  }
  
  /**
   * Picks PAdES or XAdES when every file qualifies and that type is the configured default for PDF
   * or XML; otherwise the first option, which computeAvailableTypes makes CAdES.
   */
  private void selectDefaultType() {
    if (allPdfFiles && SignatureType.PADES.getName().equals(ClientProperties.getInstance().get(UserProperties.DEFAULT_PDF_FORMAT))) {
      signTypeSelect.setSelected(SignatureType.PADES);
      return;
    }

    if (allXmlFiles && SignatureType.XADES.getName().equals(ClientProperties.getInstance().get(UserProperties.DEFAULT_XML_FORMAT))) {
      signTypeSelect.setSelected(SignatureType.XADES);
      return;
    }

    signTypeSelect.selectFirst();
  }

  /**
   * Order-insensitive comparison of the wanted types with the current options, first by count and
   * then by membership, which is enough because neither list holds a duplicate.
   */
  private boolean typesChanged(List<SignatureType> typesToShow) {
    if (typesToShow.size() != signTypeSelect.getValues().size()) {
      return true;
    }
    for (SignatureType type : typesToShow) {
      if (!signTypeSelect.getValues().contains(type)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Sets the signature mode and graphic option for the newly chosen type, adjusts the TSD format
   * option, and reapplies type and format; reselecting the current type only refreshes the table.
   */
  private void onSignTypeChanged() {
    view.startBuffering();
    logger.debug("Select: {}", signTypeSelect.getSelectedValue());
    if (signTypeSelect.getSelectedValue().equals(previousSignType)) {
      filesTable.updateExtensions(externalOperationActive);
      filesTable.update(externalOperationActive);
      view.stopBuffering();
      return;
    }
    switch (signTypeSelect.getSelectedValue()) {
      case CADES:
        signatureRequest.setSignatureMode(SignatureMode.ENVELOPING);
        // TSD is offered only with CAdES; this restores it after another type removed it.
        if (!signFormatSelect.getValues().contains(SignatureFormat.TSD)) {
          signFormatSelect.addOption(SignatureFormat.TSD, SignatureFormat.TSD.name(),
                  signFormatSelect.getId() + "TSD");
        }
        graphicSignCheckbox.setVisible(false);
        graphicSignCheckbox.uncheck(true);
        view.stopBuffering();
        break;
      // PAdES is the only type that shows the graphic signature box, and it starts ticked.
      case PADES:
        signatureRequest.setSignatureMode(SignatureMode.ENVELOPING);
        signatureRequest.setPdfProfile(PdfProfile.PADES);
        graphicSignCheckbox.setVisible(true);
        graphicSignCheckbox.check(true);
        view.stopBuffering();
        signFormatSelect.removeOptionsByValue(SignatureFormat.TSD);
        break;
      // XAdES sets enveloped mode, then shares the ASiC-S handling; ASiC-S keeps whatever mode the
      // request already has.
      case XADES:
        signatureRequest.setSignatureMode(SignatureMode.ENVELOPED);
        // falls through to the ASiC-S handling
      case ASICS:
        graphicSignCheckbox.setVisible(false);
        graphicSignCheckbox.uncheck(true);
        view.stopBuffering();
        signFormatSelect.removeOptionsByValue(SignatureFormat.TSD);
        break;
      case ASICE:
        graphicSignCheckbox.setVisible(false);
        graphicSignCheckbox.uncheck(true);
        // Creates the container entry once, named asiceFile with a .asice extension in the
        // destination folder; it is reused until the list is emptied.
        if (filesToSignHandler.getAsicEFileToSign() == null) {
          FileToSign asiceFile = new FileToSign(destinationFolder.getValue() + File.separator + "asiceFile");
          asiceFile.setDestinationFileName("asiceFile");
          asiceFile.setDestinationFileExtension(".asice");
          filesToSignHandler.setAsicEFileToSign(asiceFile);
        }
        view.stopBuffering();
        signFormatSelect.removeOptionsByValue(SignatureFormat.TSD);
        break;
    }

    view.startBuffering();
    applyTypeAndFormat(signTypeSelect.getSelectedValue(), signFormatSelect.getSelectedValue());
    // The per-file extensions are not refreshed for ASiC-E, whose output is the single container
    // entry.
    if (!SignatureType.ASICE.equals(signTypeSelect.getSelectedValue())) {
      filesTable.updateExtensions(externalOperationActive);
    }
    filesTable.update(externalOperationActive);
    previousSignType = signTypeSelect.getSelectedValue();
    view.stopBuffering();
  }

  /**
   * Without a time stamp the level is always BES with no TSD, whatever the format select shows.
   * With one, the level comes from the format and TSD applies only for the TSD format; for example
   * LT gives LT's level and no TSD.
   */
  private void applyTypeAndFormat(SignatureType type, SignatureFormat format) {
    signatureRequest.setSignatureType(type);
    filesTable.setSignatureType(type);
    if (!timeStampCheckbox.isChecked()) {
      signatureRequest.setSignatureLevel(SignatureLevel.BES);
      signatureRequest.setApplyTsd(false);
      filesTable.setApplyTsd(false);
      return;
    }
    signatureRequest.setSignatureLevel(format.getSignatureLevel());
    boolean applyTsd = SignatureFormat.TSD.equals(format);
    signatureRequest.setApplyTsd(applyTsd);
    filesTable.setApplyTsd(applyTsd);
  }
  
  /**
   * Always offers CAdES first and ASiC-S; PAdES when each file is a PDF or convertible to PDF,
   * XAdES when each is XML, ASiC-E when there is more than one file. Two .xml files give CAdES,
   * XAdES, ASiC-S, ASiC-E.
   */
  private List<SignatureType> computeAvailableTypes() {
    List<SignatureType> typesToShow = new ArrayList<>();
    typesToShow.add(SignatureType.CADES);
    boolean allPdf = true;
    boolean allXml = true;
    for (FileToSign file : filesToSignHandler.getList()) {
      // Each output name is reset to the source file's name every time types are computed.
      file.setDestinationFileName(file.getName());
      String fileExt = file.getFileExtension();
      if (!".pdf".equalsIgnoreCase(fileExt) && !OfficeToolWrapper.isConvertibleToPDF(fileExt)) {
        allPdf = false;
        allPdfFiles = false;
      }
      if (!".xml".equalsIgnoreCase(fileExt)) {
        allXml = false;
        allXmlFiles = false;
      }
    }
    // When both checks pass, the later XML block leaves allPdfFiles false and allXmlFiles true.
    if (allPdf) {
      typesToShow.add(SignatureType.PADES);
      allPdfFiles = true;
      allXmlFiles = false;
    }
    if (allXml) {
      typesToShow.add(SignatureType.XADES);
      allXmlFiles = true;
      allPdfFiles = false;
    }
    typesToShow.add(SignatureType.ASICS);
    if (filesToSignHandler.getList().size() > 1) {
      typesToShow.add(SignatureType.ASICE);
    }
    
    return typesToShow;
  }
  
  /**
   * A time stamp needs the server address, account and password; if any is empty the box is
   * unticked again and the error message is shown next to it.
   */
  private void onTimeStampToggled() {
    ClientProperties cp = ClientProperties.getInstance();
    if (cp.get(ServerProperties.TSA_SERVER_ADDRESS, "").isEmpty()
        || cp.get(ServerProperties.TSA_ACCOUNT, "").isEmpty()
        || cp.get(ServerProperties.TSA_PASSWORD, "").isEmpty()) {
      Region clientRect = timeStampCheckbox.getBoundingClientRect();
      // Places the message 70 pixels left of the checkbox and 22 pixels below its top.
      formatErrorMessage.setPosition(clientRect.getX() - 70,
          clientRect.getY() + 22);
      formatErrorMessage.show();
      timeStampCheckbox.uncheck(false);

    } else {
      formatErrorMessage.setVisible(false);
      // Unticking hides the format select and reapplies, which drops back to BES without TSD.
      if (!timeStampCheckbox.isChecked()) {
        signFormatSelect.setVisible(false);
        applyTypeAndFormat(signTypeSelect.getSelectedValue(), signFormatSelect.getSelectedValue());
        filesTable.updateExtensions(externalOperationActive);
        filesTable.update(externalOperationActive);
      } else {
        signFormatSelect.setVisible(true);
        // When ticked, the first format is selected; type and format are applied here only when
        // selectFirst returns false.
        if (!signFormatSelect.selectFirst()) {
          applyTypeAndFormat(signTypeSelect.getSelectedValue(), signFormatSelect.getSelectedValue());
          filesTable.updateExtensions(externalOperationActive);
          filesTable.update(externalOperationActive);
        }
      }
    }
  }

  /**
   * Multi-file open dialog; a null result, as on cancel, adds nothing. Chosen paths are expanded
   * by FileSystemUtils before being wrapped and added.
   */
  private void browseFiles() {
    FileDialog fileChooser = new FileDialog(view, i18n.get("drag_drop_area__file_browse"),
        new String[] {"*.*", "*.pdf;*.zip"});
    List<String> paths = fileChooser.showOpenDialog(true);
    if (paths != null) {
      filesToSignHandler.addAll(FileSystemUtils.getFilesFromPath(paths.toArray(new String[0])).stream().map(FileToSign::new)
              .collect(Collectors.toList()));
    }
  }

  /**
   * Drops carrying no file list are ignored; a locked form shows a warning naming one file or the
   * count instead of adding them.
   */
  private void handleDroppedFiles(final Event e) {
    final String[] fileList = e.getFileList();
    if (fileList == null) {
      return;
    }
    if (dragAndDropLocked) {
      showStepContainer();
      view.startBuffering();
      Listener buttonListener = dummy -> hideStepContainer();
      CGAlert.builder(view).setAlertId("signatureForm_dropLockedAlert").setParent(stepContainer)
          .setTitle(
              fileList.length == 1 ? i18n.get("signature_form__drop_locked_single__alert_title")
                  : i18n.get("signature_form__drop_locked_multi__alert_title", fileList.length))
          .setBodyText(i18n.get("signature_form__drop_locked__alert_body"))
          .setType(CGAlert.AlertType.WARNING)
          .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"),
              true, buttonListener))
          .setOnClose(buttonListener).build();
      view.stopBuffering();

      return;
    }
    // Paths that expand to no files add nothing, so the list listener is not triggered.
    List<File> droppedFiles = FileSystemUtils.getFilesFromPath(fileList);
    if (droppedFiles.isEmpty()) {
      return;
    }
    filesToSignHandler.addAll(droppedFiles.stream().map(FileToSign::new).collect(Collectors.toList()));
  }

  /**
   * Starts at the file system root, or at the SystemDrive folder on Windows; a cancelled dialog
   * changes nothing.
   */
  private void changeDestinationFolder() {
    String root = "/";
    if (Platform.isWindows()) {
      root = System.getenv("SystemDrive");
    }
    DirectoryDialog folderChooser =
        new DirectoryDialog(view, i18n.get("signature_form__folder_browse__change_folder"));
    folderChooser.setInitialDirectory(root);
    String sCurrDir = folderChooser.show();
    if (sCurrDir == null) {
      return;
    }
    logger.debug("Selected directory: {}", sCurrDir);

    try {
      // A trailing separator is added before the write test, so C:\out becomes C:\out\ on Windows.
      if (!sCurrDir.endsWith(File.separator)) {
        sCurrDir = sCurrDir + File.separator;
      }
      // Only a writable folder is stored, which through the folder listener also updates the
      // request; otherwise an error alert is shown over the form.
      if (FileSystemUtils.testWritableDir(new File(sCurrDir))) {
        destinationFolder.setValue(sCurrDir);
      } else {
        showStepContainer();
        view.startBuffering();
        Listener buttonListener = dummy -> hideStepContainer();
        CGAlert.builder(view).setAlertId("alertInvalidFolderSignature").setParent(stepContainer)
            .setTitle(i18n.get("signature_form__error__att"))
            .setBodyText(i18n.get("signature_form__invalid_dest__title"))
            .setType(CGAlert.AlertType.ERROR)
            .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"),
                true, buttonListener))
            .setOnClose(buttonListener).build();
        view.stopBuffering();
      }
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public void refresh() {}

  /**
   * Re-enables the controls locked in external mode, clears every mode flag and the signer path,
   * then runs the close callback if one was given.
   */
  public void recoverPanelFromExternalOperation() {
    signTypeSelect.setDisabled(false);
    dragAndDropArea.setDisabled(false);
    dragAndDropArea.setLoadStyle();
    operationArea.showChangeFolderButton();
    operationArea.hideCancelButton();
    operationArea.showSameFolderCBContainer();
    operationArea.setOutFolderSmaller();
    timeStampCheckbox.setDisable(false);
    timeStampCheckbox.setVisible(true);
    requestPath = "";
    changeStatus(false);
    setIsAddSignature(false);
    setIsCounterSignature(false);
    if (onCloseCallback != null) {
      onCloseCallback.run();
    }
  }
  
  /**
   * Drops are refused with a warning until unlockDragAndDrop is called.
   */
  public void lockDragAndDrop() {
    dragAndDropLocked = true;
  }

  public void unlockDragAndDrop() {
    dragAndDropLocked = false;
  }

}
