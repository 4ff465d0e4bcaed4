/*
 * Builds a closable panel that reports the result of a multi-document signing step: a table of
 * documents in error, a success message with the accepted count, and two alternative button bars.
 * The constructor creates the whole element tree under one root container. Each row's delete
 * button updates rowElementsByPath and documentsToRemove, and when no error rows remain the layout
 * switches to the success state. The select-other and sign buttons first copy the shared
 * appearance onto every other kept document, then remove the panel, then run the callback set
 * through onSelectOther or onSign, while cancel skips the copying. Callbacks must be registered
 * before the user clicks, and getDocumentsToRemove can be read afterwards.
 */
package zalmeno.crypto.gui.pdf.panels;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.bean.PdfWrongDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiSignatureOutcomePanel extends ClosablePanel {

    /**
     * Static logger shared by all instances; here it records only the delete debug line and
     * icon-loading errors.
     */
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/pdf/i18n/i18n");

    /**
     * Rendering view passed to every element constructor, so every element built by this panel is
     * attached through it.
     */
    private View view;

    /**
     * Top-level element of the panel; all other elements are created beneath it, which is why
     * removing it in closeInternal removes the whole panel.
     */
    private DivContainer rootContainer;

    /**
     * Created only when wrongDocuments is non-empty, otherwise it stays null; the last delete
     * click removes it.
     */
    private DivContainer wrongDocumentArea;

    /**
     * Created in every case but starts hidden; it becomes visible only when wrong documents are
     * passed in.
     */
    private DivContainer wrongButtonsArea;

    /**
     * Visible by default; it is hidden when wrong documents exist and shown again once every wrong
     * row has been deleted.
     */
    private DivContainer correctButtonsArea;

    /**
     * Null when correctDocumentCount is zero or negative, which is why each later use checks it
     * for null first.
     */
    private DivContainer correctDocumentArea;

    private DivContainer correctDocumentMessage;

    /**
     * Hidden while wrong rows remain and shown again once the table has been emptied.
     */
    private DivContainer correctDocumentSecondMessage;

    private List<PdfWrongDocument> wrongDocuments;

    /**
     * Used only to format the success message and to decide whether the success section is built;
     * deleting rows does not change it.
     */
    private int correctDocumentCount;

    private List<PdfDocument> documents;

    private CGAppearance appearance;

    /**
     * Skipped by applySignatureAppearances, which compares each document with this one using
     * equals.
     */
    private PdfDocument currentDocument;

    /**
     * Maps each wrong document's absolute path to its row element; the delete handler removes
     * entries and treats an empty map as "no wrong rows left". Two wrong documents with the same
     * absolute path share one key, so only the later row stays in the map.
     */
    private HashMap<String, DOMElement> rowElementsByPath = new HashMap<>();

    /**
     * Files the user deleted from the table, in click order; read by applySignatureAppearances and
     * returned as-is by getDocumentsToRemove.
     */
    private List<FileToSign> documentsToRemove = new ArrayList<>();

    /**
     * Optional callbacks set by onCancel, onSign and onSelectOther; each one is checked for null
     * before it runs.
     */
    private Runnable cancelAction, signAction, selectOtherAction;

    /**
     * Supplies, per document, the destination page dimension used when copying the appearance;
     * looked up with the PdfDocument as key.
     */
    private HashMap<PdfDocument, PdfCopyAppearance> copyAppearances;

    public MultiSignatureOutcomePanel(String parentNodeId,
                                      View view,
                                      List<PdfWrongDocument> wrongDocuments,
                                      int correctDocumentCount,
                                      List<PdfDocument> documents,
                                      CGAppearance appearance,
                                      PdfDocument currentDocument,
                                      HashMap<PdfDocument, PdfCopyAppearance> copyAppearances) {
        super();

        this.view = view;
        this.wrongDocuments = wrongDocuments;
        this.correctDocumentCount = correctDocumentCount;
        this.documents = documents;
        this.appearance = appearance;
        this.currentDocument = currentDocument;
        this.copyAppearances = copyAppearances;

        this.rootContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_container",
                parentNodeId,
                view
        );
        this.rootContainer.addClass("pdf_multiSignOutcomePanel_container");

        // The menu bar's exit goes through close() inherited from ClosablePanel, unlike the
        // buttons below, which call closeInternal directly.
        CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(i18n.get("pdf_viewer__multiAppOutcome__title"))
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setParent(rootContainer)
                .setView(view)
                .setOnExitClick(event -> {
                    close();
                })
                .build();

        DivContainer contentContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_contentContainer",
                rootContainer,
                this.view
        );
        contentContainer.addClass("pdf_multiSignOutcomePanel_contentContainer");

        // The error section, with its status message and table, is built only when at least one
        // wrong document is passed in.
        if (!this.wrongDocuments.isEmpty()) {
            this.wrongDocumentArea = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentArea",
                    contentContainer,
                    this.view
            );

            DivContainer wrongStatusArea = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocument_statusArea",
                    wrongDocumentArea,
                    this.view
            );
            wrongStatusArea.addClass("pdf_multiSignOutcomePanel_wrongDocument_statusArea");

            DivContainer wrongDocumentIconArea = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentIconArea",
                    wrongStatusArea,
                    this.view
            );
            wrongDocumentIconArea.addClass("pdf_multiSignOutcomePanel_wrongDocumentIconArea");

            Image wrongDocumentIcon = new Image(
                    "pdf_multiSignOutcomePanel_wrongDocumentIcon",
                    wrongDocumentIconArea,
                    this.view
            );
            wrongDocumentIcon.addClass("pdf_multiSignOutcomePanel_wrongDocumentIcon");
            wrongDocumentIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));

            DivContainer wrongDocumentMessageContainer = new DivContainer(
                    "pdf_multiSignOutcomePanel_wrongDocumentMessageArea",
                    wrongStatusArea,
                    this.view
            );
            wrongDocumentMessageContainer.addClass("pdf_multiSignOutcomePanel_wrongDocumentMessageArea");

            // The supplier reads wrongDocuments.size() when called; deleting rows never shrinks
            // that list, so with three wrong documents the count stays 3 after deletions.
            new Paragraph(
                    "pdf_multiSignOutcomePanel_wrongDocumentMessage",
                    wrongDocumentMessageContainer,
                    this.view,
                    () -> i18n.get("pdf_viewer__multiAppOutcome__wrongDocs_message", wrongDocuments.size())
            );

            // Fills the table and populates rowElementsByPath, which every delete handler depends
            // on.
            buildWrongDocumentTable(this.wrongDocumentArea);
        }

        // A count of zero or less leaves correctDocumentArea, correctDocumentMessage and
        // correctDocumentSecondMessage null.
        if (this.correctDocumentCount > 0) {
            this.correctDocumentArea = new DivContainer(
                    "pdf_multiSignOutcomePanel_correctDocumentArea",
                    contentContainer,
                    this.view
            );

            DivContainer correctDocumentIconArea = new DivContainer(
                    "pdf_multiSignOutcomePanel_correctDocumentIconArea",
                    correctDocumentArea,
                    this.view
            );
            correctDocumentIconArea.addClass("pdf_multiSignOutcomePanel_correctDocumentIconArea");

            Image correctDocumentIcon = new Image(
                    "pdf_multiSignOutcomePanel_correctDocumentIcon",
                    correctDocumentIconArea,
                    this.view
            );
            correctDocumentIcon.addClass("pdf_multiSignOutcomePanel_correctDocumentIcon");
            correctDocumentIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));

            DivContainer correctDocumentMessageContainer = new DivContainer(
                    "pdf_multiSignOutcomePanel_correctDocumentMessageContainer",
                    correctDocumentArea,
                    this.view
            );
            correctDocumentMessageContainer.addClass("pdf_multiSignOutcomePanel_correctDocumentMessageContainer");

            this.correctDocumentMessage = new DivContainer(
                    "pdf_multiSignOutcomePanel_correctDocumentMessage",
                    correctDocumentMessageContainer,
                    this.view
            );
            this.correctDocumentMessage.addClass("pdf_multiSignOutcomePanel_correctDocumentMessage");
            // The count is formatted once and written as inner HTML, e.g. 4 accepted documents
            // gives the message for 4; it is not a supplier, so it never updates.
            this.correctDocumentMessage.setInnerHTML(i18n.get(
                    "pdf_viewer__multiAppOutcome__correctDocs_message",
                    this.correctDocumentCount
            ));

            this.correctDocumentSecondMessage = new DivContainer(
                    "pdf_multiSignOutcomePanel_correctDocumentSecondMessage",
                    correctDocumentMessageContainer,
                    this.view
            );
            this.correctDocumentSecondMessage.setInnerHTML(i18n.get(
                    "pdf_viewer__multiAppOutcome__correctDocs_secondMessage"
            ));
        }

        // Always built but hidden; the final layout choice at the end of the constructor decides
        // whether it shows.
        this.wrongButtonsArea = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongButtonsArea",
                contentContainer,
                this.view
        );
        this.wrongButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea");
        this.wrongButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea_error");
        this.wrongButtonsArea.setVisible(false);

        Button cancelButton = new Button(
                "pdf_multiSignOutcomePanel_cancel_button",
                wrongButtonsArea,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__cancel_button")
        );
        cancelButton.addClass("pdf_multiSignOutcomePanel_cancel_button");
        cancelButton.addClass("cg-button-secondary");
        // Cancel removes the panel and runs its callback without copying any appearance, so no
        // document receives a new appearance on this path.
        cancelButton.onClick(event -> {
            closeInternal();

            if (this.cancelAction != null) {
                this.cancelAction.run();
            }
        });

        this.correctButtonsArea = new DivContainer(
                "pdf_multiSignOutcomePanel_correctButtonsArea",
                contentContainer,
                this.view
        );
        this.correctButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea");
        this.correctButtonsArea.addClass("pdf_multiSignOutcomePanel_buttonsArea_correct");

        Button selectOtherButton = new Button(
                "pdf_multiSignOutcomePanel_selectOther_button",
                correctButtonsArea,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__selectOther_button")
        );
        selectOtherButton.addClass("cg-button-secondary");
        selectOtherButton.addClass("pdf_multiSignOutcomePanel_selectOther_button");
        // Order matters: appearances are applied while the panel's fields are still in place, then
        // the panel is removed, and only then does the caller's action run.
        selectOtherButton.onClick(event -> {
            applySignatureAppearances();

            closeInternal();

            if (this.selectOtherAction != null) {
                this.selectOtherAction.run();
            }
        });

        Button signButton = new Button(
                "pdf_multiSignOutcomePanel_sign_button",
                correctButtonsArea,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__sign_button")
        );
        signButton.addClass("cg-button");
        signButton.addClass("pdf_multiSignOutcomePanel_sign_button");
        // Same order as the select-other button; the only difference is which callback runs last.
        signButton.onClick(event -> {
            applySignatureAppearances();

            closeInternal();

            if (this.signAction != null) {
                this.signAction.run();
            }
        });

        // Final layout choice: with wrong documents, the error buttons show, the success buttons
        // hide and the success area keeps its base class with the second message hidden; with none
        // wrong but some correct, the success area gets the _correct class; with neither, only the
        // success buttons remain.
        if (!this.wrongDocuments.isEmpty()) {
            this.wrongButtonsArea.setVisible(true);
            this.correctButtonsArea.setVisible(false);
            if (this.correctDocumentArea != null) {
                this.correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea");

                // correctDocumentSecondMessage always exists when correctDocumentArea does, since
                // both are created in the same block.
                this.correctDocumentSecondMessage.setVisible(false);
            }
        } else if (this.correctDocumentArea != null) {
            this.correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea_correct");
        }
    }

    /**
     * Builds a div-based table: one header row with name, page and state columns, then one body
     * row per wrong document, in list order.
     */
    private void buildWrongDocumentTable(DOMElement wrongDocumentArea) {
        DivContainer wrongDocumentTabContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabContainer",
                wrongDocumentArea,
                this.view
        );
        wrongDocumentTabContainer.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabContainer");

        DivContainer wrongDocumentTab = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTab",
                wrongDocumentTabContainer,
                this.view
        );
        wrongDocumentTab.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab");

        // Header table
        DivContainer wrongDocumentHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabHeader",
                wrongDocumentTab,
                this.view
        );
        wrongDocumentHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_header");

        DivContainer nameCellHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameHeader",
                wrongDocumentHeader,
                this.view
        );
        nameCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_firstColumn");
        nameCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        // Each header cell, like each body cell, holds an empty div with class dummy before its
        // content, so header and body cells share the same shape.
        DivContainer nameCellHeaderDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameHeader_dummy",
                nameCellHeader,
                this.view
        );
        nameCellHeaderDummy.addClass("dummy");

        Paragraph nameCell = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabName",
                nameCellHeader,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_docName")
        );
        nameCell.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        DivContainer pageNumCellHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageNumHeader",
                wrongDocumentHeader,
                this.view
        );
        pageNumCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_secondColumn");
        pageNumCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        DivContainer pageNumCellHeaderDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_documentTabPageNumHeader_dummy",
                pageNumCellHeader,
                this.view
        );
        pageNumCellHeaderDummy.addClass("dummy");

        Paragraph pageNumCell = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageNum",
                pageNumCellHeader,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_pageNum")
        );
        pageNumCell.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        DivContainer stateCellHeader = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabStateHeader",
                wrongDocumentHeader,
                this.view
        );
        stateCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_thirdColumn");
        stateCellHeader.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_headerCell");

        DivContainer stateCellHeaderDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_documentTabStateHeader_dummy",
                stateCellHeader,
                this.view
        );
        stateCellHeaderDummy.addClass("dummy");

        Paragraph stateCell = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabState",
                stateCellHeader,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__tab_state")
        );
        stateCell.addClass("pdf_multiSignOutcomePanel_wrongDocument_headerContent");

        // Body table
        DivContainer wrongDocumentBody = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabBody",
                wrongDocumentTab,
                this.view
        );
        wrongDocumentBody.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabBody");

        // Rows are attached to this container; each row's element ids carry its index as a suffix.
        DivContainer body = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabBody_rowsContainer",
                wrongDocumentBody,
                this.view
        );

        // write table rows
        int row = 0;
        for (PdfWrongDocument wrongDocument : this.wrongDocuments) {
            // Post-increment gives the first row index 0, so row ids end in _0, _1 and so on; each
            // returned row element is stored under its file's absolute path.
            this.rowElementsByPath.put(wrongDocument.getFile().getAbsolutePath(), buildTableRow(body, row++, wrongDocument));
        }
    }

    /**
     * Builds one row with name, page and state cells and returns the row container so the caller
     * can register it for later removal.
     */
    private DOMElement buildTableRow(DOMElement body, int row, PdfWrongDocument wrongDocument) {
        DivContainer rowContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabRow_" + row,
                body,
                this.view
        );
        rowContainer.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyRow");

        // name cell
        buildNameCell(rowContainer, row, wrongDocument);

        // pagination cell
        DivContainer pageCell = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_" + row,
                rowContainer,
                this.view
        );
        pageCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_secondColumn");
        pageCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

        DivContainer pageCellDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_dummy_" + row,
                pageCell,
                this.view
        );
        pageCellDummy.addClass("dummy");

        // String concatenation turns whatever getPages() returns into text; e.g. a value of 12
        // shows as "12".
        Paragraph pageCellContent = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_page_" + row,
                pageCell,
                this.view,
                () -> "" + wrongDocument.getPages()
        );
        pageCellContent.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabPageCell_page");

        // state cell
        DivContainer stateCell = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabStateCell_" + row,
                rowContainer,
                this.view
        );
        stateCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_thirdColumn");
        stateCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

        DivContainer stateCellDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabStateCell_dummy_" + row,
                stateCell,
                this.view
        );
        stateCellDummy.addClass("dummy");

        DivContainer stateCellContainer = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocument_stateContainer_" + row,
                stateCell,
                this.view
        );
        stateCellContainer.addClass("pdf_multiSignOutcomePanel_wrongDocument_stateContainer");

        DivContainer stateContent = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocument_state_" + row,
                stateCellContainer,
                this.view
        );
        stateContent.addClass("pdf_multiSignOutcomePanel_wrongDocument_state");
        // The state description is written once as inner HTML, not through a supplier.
        stateContent.setInnerHTML(wrongDocument.getState().getDescription());

        Button deleteButton = new Button(
                "pdf_multiSignOutcomePanel_wrongDocument_deleteButton_" + row,
                stateCell,
                this.view,
                () -> i18n.get("pdf_viewer__multiAppOutcome__delete_button")
        );
        deleteButton.addClass("cg-button-secondary");
        deleteButton.addClass("pdf_multiSignOutcomePanel_wrongDocument_deleteButton");
        // The handler captures its own wrongDocument, so each button deletes only the row it was
        // built in.
        deleteButton.onClick(event -> {
            // 1. add document to list of documents to remove from visual signing
            this.documentsToRemove.add(wrongDocument.getFile());
            logger.debug("Document {} is removed from visual signing process",
                    wrongDocument.getFile().getAbsolutePath());

            // 2. remove row table
            DOMElement rowElement = this.rowElementsByPath.remove(wrongDocument.getFile().getAbsolutePath());
            // The row is found by the same path key used when it was registered, so the map entry
            // and the element are removed together.
            rowElement.remove();

            // 3. once no wrong documents remain, switch to the correct-documents layout
            if (this.rowElementsByPath.isEmpty()) {
                this.wrongDocumentArea.remove();
                this.wrongButtonsArea.remove();
                this.correctButtonsArea.setVisible(true);
                if (this.correctDocumentArea != null) {
                    this.correctDocumentArea.removeClass("pdf_multiSignOutcomePanel_correctDocumentArea");
                    this.correctDocumentArea.addClass("pdf_multiSignOutcomePanel_correctDocumentArea_correct");
                    this.correctDocumentSecondMessage.setVisible(true);
                }
            }
        });

        return rowContainer;
    }

    /**
     * Builds the first cell of a row: a dummy div, an icon looked up from the file and its
     * extension, and the file name.
     */
    private void buildNameCell(DOMElement rowContainer,
                               int row,
                               PdfWrongDocument wrongDocument) {
        DivContainer nameCell = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_" + row,
                rowContainer,
                this.view
        );
        nameCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_body_firstColumn");
        nameCell.addClass("pdf_multiSignOutcomePanel_wrongDocumentTab_bodyCell");

        DivContainer nameCellDummy = new DivContainer(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_dummy_" + row,
                nameCell,
                this.view
        );
        nameCellDummy.addClass("dummy");

        Image documentIcon = new Image(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentIcon_" + row,
                nameCell,
                this.view
        );
        documentIcon.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentIcon");
        // A failed icon lookup is logged and the row is still built, just without an icon source.
        try {
            documentIcon.setSource(ImageHandler.retrieveSystemIconByExt(
                    wrongDocument.getFile(),
                    wrongDocument.getFile().getFileExtension()
            ));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        // The supplier reads the file name from the document each time it is called.
        Paragraph documentName = new Paragraph(
                "pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentName_" + row,
                nameCell,
                this.view,
                () -> wrongDocument.getFile().getName()
        );
        documentName.addClass("pdf_multiSignOutcomePanel_wrongDocumentTabNameCell_documentName");
    }

    /**
     * Copies the shared appearance onto every other document that the user did not delete; called
     * only by the select-other and sign buttons, before the panel closes.
     */
    private void applySignatureAppearances() {
        // The multi-sign flags on the shared appearance are turned off before any copy is made.
        this.appearance.showMultiSignIcon(false);
        this.appearance.enableMultiSign(false);

        for (PdfDocument document : this.documents) {
            // The current document is skipped because it already holds the shared appearance this
            // method copies from.
            if (!document.equals(this.currentDocument)) {
                // Documents whose getDocument() value is in documentsToRemove get no appearance.
                if (!this.documentsToRemove.contains(document.getDocument())) {
                    PdfCopyAppearance copyAppearance = this.copyAppearances.get(document);
                    // Each copy takes the destination page dimension from that document's
                    // PdfCopyAppearance; the copy is then added both as an appearance and as a
                    // signed page keyed by its own page id.
                    CGAppearance baseAppearance = this.appearance.copy(copyAppearance.getDestinationPageDimension());
                    document.addAppearance(baseAppearance);
                    document.addSignedPage(baseAppearance.getPageId(), baseAppearance);
                }
            }
        }
    }

    /**
     * Returns the field itself, so callers see every file added by delete clicks.
     */
    public List<FileToSign> getDocumentsToRemove() {
        return this.documentsToRemove;
    }

    /**
     * Stores the action run after the panel closes from the cancel button; calling it again
     * replaces the earlier one.
     */
    public void onCancel(Runnable cancel) {
        this.cancelAction = cancel;
    }

    /**
     * Stores the action run after appearances are applied and the panel closes from the sign
     * button.
     */
    public void onSign(Runnable signAction) {
        this.signAction = signAction;
    }

    /**
     * Stores the action run after appearances are applied and the panel closes from the
     * select-other button.
     */
    public void onSelectOther(Runnable selectOther) {
        this.selectOtherAction = selectOther;
    }

    @Override
    protected void closeInternal() {
        // Removing the root container takes down every element this panel created, including the
        // menu bar and all table rows.
        this.rootContainer.remove();
    }
}
