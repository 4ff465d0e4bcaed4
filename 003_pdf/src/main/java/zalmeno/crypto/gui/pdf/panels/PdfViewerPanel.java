/*
 * Shows a list of PDF documents one at a time and lets the user place signature boxes on their
 * pages, then hands each document its appearances. Showing a document loads it into the static
 * PdfPagesLoader, reads its crop boxes and empty fields, and draws one page element per page whose
 * image comes from the local page server. Clicks and page calls are queued through work() onto one
 * daemon worker thread, so shown, loaded, zoom and the page maps change in order. The page
 * server's thread only reads pageElements, through pageLoading. Boxes are kept in points from the
 * crop box's top-left corner: they are scaled to pixels when drawn and turned into PDF user space
 * in toApparences when NEXT closes the viewer.
 */
package zalmeno.crypto.gui.pdf.panels;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.bean.PdfAnnotation;
import zalmeno.crypto.gui.pdf.bean.PdfCopyAppearance;
import zalmeno.crypto.gui.pdf.bean.PdfDocument;
import zalmeno.crypto.gui.pdf.bean.PdfWrongDocument;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoaderController;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.vol.utils.Constants;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.StringEscapeUtils;

/**
 * PDF viewer of the graphic signature. It shows the documents one at a time, every page as an
 * image from the local page server (PdfLoaderServer, which renders through PdfPagesLoader); the
 * user draws the signature box on a page with the mouse (or clicks an empty signature field),
 * moves between pages and documents, and copies a box to the other documents through
 * MultiSignatureOutcomePanel. NEXT gives each document its appearances (FileToSign
 * setPdfAppearances, with the graphic-signature settings) and closes the viewer; PREVIOUS closes
 * it without. All the viewer's work runs in order on its own worker thread; page events only hand
 * it over.
 */
public class PdfViewerPanel extends ClosablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/pdf/i18n/i18n");

    /**
     * Each viewer takes the next number into its id, so element ids of two viewers in one process
     * never clash.
     */
    private static final AtomicInteger instances = new AtomicInteger();

    private static final float MIN_ZOOM = 0.5f;

    private static final float MAX_ZOOM = 3f;

    /**
     * Zoom moves by this factor and is rounded to hundredths, e.g. 1.0 becomes 1.25, then 1.5625
     * which rounds to 1.56.
     */
    private static final float ZOOM_STEP = 1.25f;

    /** The viewer on screen: page functions and the page server reach it through here. */
    private static volatile PdfViewerPanel current;

    /** One set of page functions per window, shared by the viewers opened in it. */
    private static final Map<View, PageFunctions> pageFunctions = Collections.synchronizedMap(new WeakHashMap<>());

    private final View view;

    private final BaseController controller;

    /**
     * When false, no hint is shown, no empty fields are read, no reason or location inputs are
     * built, and boxDrawn ignores drawn boxes.
     */
    private final boolean placementEnabled;

    /** Id of the viewer's root element, prefix of all its element ids. */
    private final String id;

    /**
     * Keeps the display order; removeDocuments can shrink it, after which shown is found again by
     * document.
     */
    private final List<PdfDocument> documents = new ArrayList<>();

    private final ExecutorService worker;

    /** Data URI of the signature image shown in the boxes, or null. */
    private final String previewImage;

    /** Page element by id, for the pages on screen (written by the worker, read by the server). */
    private final Map<String, DOMElement> pageElements = new ConcurrentHashMap<>();

    /**
     * Page number by page element id; read and written only on the worker.
     */
    private final Map<String, Integer> pageNumbers = new HashMap<>();

    /** Size in pixels of each page on screen. */
    private final List<Dimension> pageSizes = new ArrayList<>();

    /** Elements drawn for the document on screen, removed when another is drawn. */
    private final List<DOMElement> drawn = new ArrayList<>();

    private final DivContainer root;

    private final DivContainer pagesArea;

    private final DivContainer message;

    private final DivContainer documentLabel;

    private final Button previousDocumentButton;

    private final Button nextDocumentButton;

    /**
     * Null when placement is off or the reason setting is "false"; finish then passes a null
     * reason.
     */
    private TextInput reasonInput;

    private TextInput locationInput;

    /** Index of the document on screen, -1 before the first. */
    private int shown = -1;

    /** The document PdfPagesLoader holds, with its empty signature fields by page. */
    private PdfDocument loaded;

    /**
     * One list per page of the loaded document; every list is empty when placement is off.
     */
    private List<List<PdfAnnotation>> loadedFields = new ArrayList<>();

    /** Counts the loader's documents, so page images of different loads never share a URL. */
    private int generation;

    /**
     * Pixels per point factor; 0 until the first document is shown, then set once by fitZoom and
     * kept when moving between documents.
     */
    private float zoom;

    /**
     * Gives every drawn box a fresh element id, including a box redrawn after a zoom or a document
     * change.
     */
    private int boxCounter;

    /**
     * Null until finish runs.
     */
    private PdfViewerButtonType resultButton;

    private List<FileToSign> fileToSign = new ArrayList<>();

    /**
     * Volatile because work() reads it on the calling thread as well as on the worker.
     */
    private volatile boolean closed;

    /**
     * Builds the toolbar, optional reason and location inputs, message area, pages area and
     * closing buttons, then registers this viewer as current and queues the first document on the
     * worker.
     */
    public PdfViewerPanel(DivContainer parent, View view, boolean placementEnabled, List<FileToSign> files,
                          List<PdfViewerButtonType> buttons, BaseController controller) {
        super();
        this.view = view;
        this.controller = controller;
        this.placementEnabled = placementEnabled;
        this.id = "pdfViewer" + instances.incrementAndGet();
        for (FileToSign file : files) {
            documents.add(new PdfDocument(file));
        }
        // One thread runs every task in submission order; as a daemon it does not keep the JVM
        // alive.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, id + "-worker");
            t.setDaemon(true);
            return t;
        });
        // Computed once, so a change of image settings while the viewer is open is not shown in
        // the boxes.
        this.previewImage = previewImage();

        view.startBuffering();
        root = new DivContainer(id, parent, view);
        root.addClass("pdfViewer");

        DivContainer toolbar = new DivContainer(id + "_toolbar", root, view);
        toolbar.addClass("pdfViewer_toolbar");
        previousDocumentButton = toolButton(toolbar, "_previousDocument", "&#x2039;", "pdf_viewer__previousDocument");
        // shown is read when the task runs on the worker, not at click time, so two quick clicks
        // move two documents.
        previousDocumentButton.onClick(event -> work(() -> showDocument(shown - 1)));
        documentLabel = new DivContainer(id + "_documentLabel", toolbar, view);
        documentLabel.addClass("pdfViewer_documentLabel");
        nextDocumentButton = toolButton(toolbar, "_nextDocument", "&#x203A;", "pdf_viewer__nextDocument");
        nextDocumentButton.onClick(event -> work(() -> showDocument(shown + 1)));

        DivContainer pageTools = new DivContainer(id + "_pageTools", toolbar, view);
        pageTools.addClass("pdfViewer_pageTools");
        String pagesId = id + "_pages";
        // Page stepping runs in the page script alone, with the pages container id and a step of
        // -1 or 1.
        toolButton(pageTools, "_previousPage", "&#x25B2;", "pdf_viewer__previousPage")
                .addJavascriptEventListener("click", "function(){pdfViewerGoPage('" + pagesId + "',-1);}");
        DivContainer pageLabel = new DivContainer(id + "_pageLabel", pageTools, view);
        pageLabel.addClass("pdfViewer_pageLabel");
        toolButton(pageTools, "_nextPage", "&#x25BC;", "pdf_viewer__nextPage")
                .addJavascriptEventListener("click", "function(){pdfViewerGoPage('" + pagesId + "',1);}");
        toolButton(pageTools, "_zoomOut", "&#x2212;", "pdf_viewer__zoomOut").onClick(event -> work(() -> zoom(1 / ZOOM_STEP)));
        toolButton(pageTools, "_zoomIn", "+", "pdf_viewer__zoomIn").onClick(event -> work(() -> zoom(ZOOM_STEP)));

        // The inputs area exists only when placement is on and at least one of the two settings is
        // not "false".
        if (placementEnabled && (setting(UserProperties.GRAPHICSIGNATURE_MOTIVO) || setting(UserProperties.GRAPHICSIGNATURE_LOCALITA))) {
            DivContainer fields = new DivContainer(id + "_fields", root, view);
            fields.addClass("pdfViewer_fields");
            if (setting(UserProperties.GRAPHICSIGNATURE_MOTIVO)) {
                reasonInput = textField(fields, "_reason", "pdf_viewer__reason");
            }
            if (setting(UserProperties.GRAPHICSIGNATURE_LOCALITA)) {
                locationInput = textField(fields, "_location", "pdf_viewer__location");
            }
        }

        message = new DivContainer(id + "_message", root, view);
        message.addClass("pdfViewer_message");

        pagesArea = new DivContainer(pagesId, root, view);
        pagesArea.addClass("pdfViewer_pages");

        DivContainer buttonsArea = new DivContainer(id + "_buttons", root, view);
        buttonsArea.addClass("pdfViewer_buttons");
        if (buttons.contains(PdfViewerButtonType.PREVIOUS)) {
            Button previous = new Button(id + "_previousButton", buttonsArea, view, () -> i18n.get("pdf_viewer__previous_button"));
            previous.addClass("cg-button-secondary");
            previous.onClick(event -> work(() -> finish(PdfViewerButtonType.PREVIOUS)));
        }
        if (buttons.contains(PdfViewerButtonType.NEXT)) {
            Button next = new Button(id + "_nextButton", buttonsArea, view, () -> i18n.get("pdf_viewer__next_button"));
            next.addClass("cg-button");
            next.onClick(event -> work(() -> finish(PdfViewerButtonType.NEXT)));
        }
        view.stopBuffering();

        // A second viewer in the same window reuses the existing PageFunctions; the weak map drops
        // the entry once the View is no longer reachable.
        pageFunctions.computeIfAbsent(view, v -> new PageFunctions(controller, v));
        // The page script gets the pages container id, the page label id, the label text built
        // with "{p}" and "{n}" as arguments, and whether drawing is on.
        view.execute("pdfViewerInit('" + pagesId + "','" + id + "_pageLabel','"
                + JsUtils.escapeJs(i18n.get("pdf_viewer__page_label", "{p}", "{n}")) + "'," + placementEnabled + ");");
        // Set before the first document is queued, so page-server notices and page calls already
        // reach this viewer.
        current = this;
        PdfPagesLoaderController.setListener(this::pageLoading);
        work(() -> showDocument(0));
    }

    // ---------------------------------------------------------------- results

    public PdfViewerButtonType getResultButton() {
        return resultButton;
    }

    /** The documents to sign, each with its appearances; set when the viewer closed with NEXT. */
    public List<FileToSign> getFileToSign() {
        // Empty unless the viewer closed through NEXT.
        return fileToSign;
    }

    /** Releases the page loader and the worker; called once the viewer is closed. */
    public void destroy() {
        // closed makes queued tasks return at once; shutdown stops new tasks, and the loader is
        // released from the calling thread.
        closed = true;
        worker.shutdown();
        shutDownLoader();
    }

    @Override
    protected void closeInternal() {
        closed = true;
        // Only the viewer still registered clears current and the listener, so closing an older
        // viewer leaves a newer one's registration in place.
        if (current == this) {
            current = null;
            PdfPagesLoaderController.setListener(null);
        }
        root.remove();
    }

    // ---------------------------------------------------------------- documents and pages

    private void work(Runnable task) {
        // Checked before queuing and again when the task runs, so tasks queued before a close do
        // nothing; errors are logged instead of reaching the executor.
        if (closed) {
            return;
        }
        worker.execute(() -> {
            if (closed) {
                return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    /** Worker: shows the document, loading it into PdfPagesLoader when it is not there yet. */
    private void showDocument(int index) {
        // An out-of-range index, such as -1 from previous on the first document, does nothing.
        if (index < 0 || index >= documents.size()) {
            return;
        }
        PdfDocument document = documents.get(index);
        // The old pages and boxes go before shown changes, while the maps still describe them.
        clearPages();
        shown = index;
        updateDocumentNavigation();
        showMessage(placementEnabled ? i18n.get("pdf_viewer__hint") : "", false);
        if (controller instanceof CGController) {
            ((CGController) controller).setTitle(document.getDocument().getName());
        }
        try {
            // The loader is reloaded only for another file (equality by absolute path); generation
            // grows so new page ids and URLs differ from the old ones.
            if (!document.equals(loaded)) {
                shutDownLoader();
                generation++;
                loaded = document;
                PdfPagesLoader.asyncInitialize(document.getDocument());
                int count = PdfPagesLoader.getPageCount();
                // The crop boxes come from the loader's PDDocument, so a document once shown has
                // its pages for finish.
                document.setPages(PdfPagesLoader.getPDDocument());
                loadedFields = new ArrayList<>();
                for (int p = 0; p < count; p++) {
                    loadedFields.add(placementEnabled ? PdfPagesLoader.getPageAnnotations(p) : Collections.emptyList());
                }
            }
            // Only the first document shown fits the window; later ones keep the current zoom.
            if (zoom == 0) {
                zoom = fitZoom(document);
            }
            drawPages(document);
            int page = document.getFirstSignedPage();
            // Scrolls to the first page with a box; with none, getFirstSignedPage gives -1 and
            // page 0 is used.
            view.execute("pdfViewerShowPage('" + pagesArea.getId() + "'," + Math.max(page, 0) + ");");
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Releasing the loader clears loaded, so showing this document again retries the load.
            shutDownLoader();
            showMessage(i18n.get("pdf_viewer__load_error", escape(document.getDocument().getName())), true);
        }
    }

    /** Worker: the page elements of the loaded document at the current zoom, with its boxes. */
    private void drawPages(PdfDocument document) throws IOException {
        // All sizes are fetched before anything is drawn, so a failing page size leaves no
        // half-drawn pages.
        int count = document.getPageCount();
        List<Dimension> sizes = new ArrayList<>();
        for (int p = 0; p < count; p++) {
            sizes.add(PdfPagesLoader.getPageDimension(p, zoom));
        }
        view.startBuffering();
        try {
            pageSizes.addAll(sizes);
            for (int p = 0; p < count; p++) {
                // E.g. pdfViewer1_g2_p0: the generation keeps ids of different loads apart, while
                // the zoom in the URL below separates redraws of one load.
                String pageId = id + "_g" + generation + "_p" + p;
                Dimension size = sizes.get(p);
                DivContainer page = new DivContainer(pageId, pagesArea, view);
                page.addClass("pdfViewer_page");
                page.setStyle("width", size.width + "px");
                page.setStyle("height", size.height + "px");
                drawn.add(page);
                pageElements.put(pageId, page);
                pageNumbers.put(pageId, p);

                Image image = new Image(pageId + "_image", page, view);
                image.addClass("pdfViewer_pageImage");
                image.setAttribute("draggable", "false");
                // Lets the browser fetch a page image only as it nears the visible area.
                image.setAttribute("loading", "lazy");
                // The pageId travels to the page server, which reports it back through
                // PdfPagesLoaderController to pageLoading.
                image.setSource(PdfLoaderServer.getAddress() + "/pages/load?pageId=" + pageId + "&page=" + p + "&zoom=" + zoom);

                Rectangle2D.Float box = document.getPageBox(p);
                // Pixels per point, e.g. a 595 pt wide crop box drawn 744 px wide gives 1.25.
                float scale = size.width / box.width;
                for (PdfAnnotation field : loadedFields.get(p)) {
                    drawField(document, page, p, box, scale, field);
                }
                for (CGAppearance appearance : document.getAppearances()) {
                    if (appearance.getPageId() == p) {
                        drawAppearance(document, appearance, page, scale);
                    }
                }
            }
        } finally {
            view.stopBuffering();
        }
    }

    /** An empty signature field: a click fills it with a box of its own size and name. */
    private void drawField(PdfDocument document, DOMElement page, int pageNumber, Rectangle2D.Float box, float scale,
                           PdfAnnotation field) {
        // Field y is its top edge in user space, so the distance from the crop top is crop top
        // minus y; e.g. crop box 0,0,595,842 and field y 742 give top 100.
        float left = field.getBounds().x - box.x;
        float top = box.y + box.height - field.getBounds().y;
        // drawn.size() grows with each element, so each field element gets its own id.
        DivContainer element = new DivContainer(page.getId() + "_field" + drawn.size(), page, view);
        element.addClass("pdfViewer_field");
        element.setAttribute("title", i18n.get("pdf_viewer__empty_field"));
        element.setStyle("left", left * scale + "px");
        element.setStyle("top", top * scale + "px");
        element.setStyle("width", field.getBounds().width * scale + "px");
        element.setStyle("height", field.getBounds().height * scale + "px");
        // A named field already filled by a box of the document is skipped; a field without a name
        // never matches, so each click on it adds another box.
        element.onClick(event -> work(() -> {
            for (CGAppearance a : document.getAppearances()) {
                if (field.getTitle() != null && field.getTitle().equals(a.getFieldName())) {
                    return;
                }
            }
            // The new box takes the field's size and name, so the signature fills that field.
            place(document, new CGAppearance(pageNumber, left, top, field.getBounds().width, field.getBounds().height,
                    field.getTitle()));
        }));
        drawn.add(element);
    }

    private void drawAppearance(PdfDocument document, CGAppearance appearance, DOMElement page, float scale) {
        // The callbacks are set again on each draw; deleting takes the box off the document and
        // its page map, then off the screen.
        appearance.onDelete(a -> work(() -> {
            document.removeAppearance(a);
            a.hide();
        }));
        appearance.onMultiSign(a -> work(() -> openMultiSignature(a)));
        appearance.show(page, view, id + "_box" + (++boxCounter), scale, previewImage,
                i18n.get("pdf_viewer__delete_appearance"), i18n.get("pdf_viewer__copy_appearance"));
    }

    /** Worker: a new box on the document on screen. */
    private void place(PdfDocument document, CGAppearance appearance) {
        // The box joins both the placing-order list and the page map that gives the first signed
        // page.
        document.addAppearance(appearance);
        document.addSignedPage(appearance.getPageId(), appearance);
        // The copy button appears and works only when more than one document is open.
        appearance.showMultiSignIcon(documents.size() > 1);
        appearance.enableMultiSign(documents.size() > 1);
        // At most one element carries the page number, since clearPages empties the map before
        // each draw; a page not on screen gets no drawing.
        for (Map.Entry<String, Integer> page : pageNumbers.entrySet()) {
            if (page.getValue() == appearance.getPageId()) {
                Rectangle2D.Float box = document.getPageBox(appearance.getPageId());
                drawAppearance(document, appearance, pageElements.get(page.getKey()),
                        pageSizes.get(appearance.getPageId()).width / box.width);
            }
        }
        // Puts back the hint, replacing any earlier error message.
        showMessage(i18n.get("pdf_viewer__hint"), false);
    }

    /** Worker: the box the user drew, in pixels from the top-left corner of the page element. */
    private void boxDrawn(String pageId, double x, double y, double width, double height) {
        // Ids of pages from an earlier load or zoom are no longer in the map, so late boxes for
        // them are dropped.
        Integer pageNumber = pageNumbers.get(pageId);
        if (!placementEnabled || pageNumber == null) {
            return;
        }
        PdfDocument document = documents.get(shown);
        Rectangle2D.Float box = document.getPageBox(pageNumber);
        Dimension size = pageSizes.get(pageNumber);
        // Each axis is scaled on its own; e.g. page 744x1053 px for a 595x842 pt crop gives about
        // 1.25, so x 125 px becomes 100 pt.
        float sx = size.width / box.width;
        float sy = size.height / box.height;
        place(document, new CGAppearance(pageNumber, (float) (x / sx), (float) (y / sy), (float) (width / sx),
                (float) (height / sy), null));
    }

    private void zoom(float factor) {
        if (shown < 0 || loaded == null) {
            return;
        }
        // Clamped to the limits, then rounded to hundredths; e.g. 2.5 x 1.25 = 3.125 becomes 3,
        // and at a limit z equals zoom so nothing is redrawn.
        float z = Math.round(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor)) * 100) / 100f;
        if (z == zoom) {
            return;
        }
        zoom = z;
        // The page script keeps the current page before the redraw and returns to it after.
        view.execute("pdfViewerKeepPage('" + pagesArea.getId() + "');");
        clearPages();
        try {
            drawPages(loaded);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        view.execute("pdfViewerRestorePage('" + pagesArea.getId() + "');");
    }

    /** The zoom at which the widest page fills the window's width, at most 130 %. */
    private float fitZoom(PdfDocument document) {
        // Starting at 1 keeps the division from using a zero width.
        float widest = 1;
        for (int p = 0; p < document.getPageCount(); p++) {
            widest = Math.max(widest, document.getPageBox(p).width);
        }
        // Window width less 96 px over the widest crop; e.g. 900 px and 595 pt give 1.35, capped
        // to 1.3, while 600 px gives 0.847, rounded to 0.85.
        float z = (view.getInnerCurrentWidth() - 96) / widest;
        return Math.round(Math.max(MIN_ZOOM, Math.min(1.3f, z)) * 100) / 100f;
    }

    private void clearPages() {
        // Boxes of every document are hidden, not only the shown one, since each appearance holds
        // its own elements.
        for (PdfDocument document : documents) {
            for (CGAppearance appearance : document.getAppearances()) {
                appearance.hide();
            }
        }
        for (DOMElement element : drawn) {
            element.remove();
        }
        drawn.clear();
        // Emptying the maps makes later events on the old ids find nothing.
        pageElements.clear();
        pageNumbers.clear();
        pageSizes.clear();
    }

    /** Page server thread: the page's image is on its way. */
    private void pageLoading(String pageId) {
        // Runs on a page-server thread; an id of a page already cleared finds no element and is
        // ignored.
        DOMElement page = pageElements.get(pageId);
        if (page != null) {
            page.addClass("pdfViewer_page_loaded");
        }
    }

    private void updateDocumentNavigation() {
        documentLabel.setInnerHTML(i18n.get("pdf_viewer__document_label",
                escape(documents.get(shown).getDocument().getName()), shown + 1, documents.size()));
        // Document arrows show only with several documents and are disabled at the first and last.
        previousDocumentButton.setVisible(documents.size() > 1);
        nextDocumentButton.setVisible(documents.size() > 1);
        previousDocumentButton.setDisable(shown <= 0);
        nextDocumentButton.setDisable(shown >= documents.size() - 1);
    }

    private void shutDownLoader() {
        if (loaded == null) {
            return;
        }
        // Cleared first, so even a failing shutdown counts as released and the next showDocument
        // loads again.
        loaded = null;
        try {
            PdfPagesLoader.shutDown();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- several documents

    /** Worker: offers to copy the box to the same place of the other documents. */
    private void openMultiSignature(CGAppearance appearance) {
        // Each other document is checked at the box's page number: unreadable gives MISSING_PAGE
        // with 0 pages, too few pages gives MISSING_PAGE, a box that does not fit gives
        // OUT_OF_PAGE, otherwise it takes the destination page size.
        PdfDocument currentDocument = documents.get(shown);
        List<PdfWrongDocument> wrongDocuments = new ArrayList<>();
        HashMap<PdfDocument, PdfCopyAppearance> copyAppearances = new HashMap<>();
        for (PdfDocument document : documents) {
            if (document.equals(currentDocument)) {
                continue;
            }
            try {
                // Reads crop boxes from the file only for documents never read, converting office
                // documents first.
                document.readPages();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                wrongDocuments.add(new PdfWrongDocument(document.getDocument(), 0, PdfWrongDocument.State.MISSING_PAGE));
                continue;
            }
            if (appearance.getPageId() >= document.getPageCount()) {
                wrongDocuments.add(new PdfWrongDocument(document.getDocument(), document.getPageCount(),
                        PdfWrongDocument.State.MISSING_PAGE));
            } else if (!appearance.fits(document.getPageDimension(appearance.getPageId()))) {
                wrongDocuments.add(new PdfWrongDocument(document.getDocument(), document.getPageCount(),
                        PdfWrongDocument.State.OUT_OF_PAGE));
            } else {
                copyAppearances.put(document, new PdfCopyAppearance(document.getPageDimension(appearance.getPageId())));
            }
        }
        // The count includes the document on screen, which already has the box.
        MultiSignatureOutcomePanel panel = new MultiSignatureOutcomePanel(id, view, wrongDocuments,
                copyAppearances.size() + 1, new ArrayList<>(documents), appearance, currentDocument, copyAppearances);
        // Signing drops the documents chosen for removal, then runs NEXT, which still wants a box
        // on every remaining document.
        panel.onSign(() -> work(() -> {
            removeDocuments(panel.getDocumentsToRemove());
            finish(PdfViewerButtonType.NEXT);
        }));
        panel.onSelectOther(() -> work(() -> removeDocuments(panel.getDocumentsToRemove())));
    }

    /** Worker: takes the documents off the viewer (they are not signed). */
    private void removeDocuments(List<FileToSign> files) {
        if (files.isEmpty()) {
            return;
        }
        // shown is found again by document because removal shifts indexes; e.g. shown 2 with
        // document 0 removed becomes 1.
        PdfDocument onScreen = documents.get(shown);
        documents.removeIf(document -> files.contains(document.getDocument()));
        shown = documents.indexOf(onScreen);
        updateDocumentNavigation();
    }

    // ---------------------------------------------------------------- closing

    /** Worker: NEXT needs a box on every document; then the documents get their appearances. */
    private void finish(PdfViewerButtonType button) {
        // The first document in order without a box or without read pages is brought on screen
        // with an error, and the viewer stays open.
        if (PdfViewerButtonType.NEXT.equals(button)) {
            for (int i = 0; i < documents.size(); i++) {
                PdfDocument document = documents.get(i);
                if (document.getAppearances().isEmpty() || !document.hasPages()) {
                    if (i != shown) {
                        showDocument(i);
                    }
                    showMessage(i18n.get("pdf_viewer__missing_appearance", escape(document.getDocument().getName())), true);
                    return;
                }
            }
            // Values are read once here and given to every document.
            String reason = reasonInput == null ? null : reasonInput.getText();
            String location = locationInput == null ? null : locationInput.getText();
            List<FileToSign> files = new ArrayList<>();
            for (PdfDocument document : documents) {
                document.getDocument().setPdfAppearances(toApparences(document, reason, location));
                files.add(document.getDocument());
            }
            fileToSign = files;
        }
        // PREVIOUS closes with fileToSign left as it was.
        resultButton = button;
        close();
    }

    /**
     * The appearances of the document as the signature takes them: the boxes turned into user
     * space of their pages (crop box corner + distance), with the graphic-signature settings
     * (image, date, reason, location, PDF/A).
     */
    static List<CapiPDFApparence> toApparences(PdfDocument document, String reason, String location) {
        // The image is read once per document and shared by its boxes.
        byte[] image = signatureImage();
        List<CapiPDFApparence> result = new ArrayList<>();
        for (CGAppearance appearance : document.getAppearances()) {
            Rectangle2D.Float box = document.getPageBox(appearance.getPageId());
            // User space y is the lower edge: crop top minus top minus height; e.g. crop
            // 0,0,595,842, left 40, top 100, height 50 give x 40, y 692.
            CapiPDFApparence apparence = new CapiPDFApparence(appearance.getPageId(), box.x + appearance.getLeft(),
                    box.y + box.height - appearance.getTop() - appearance.getHeight(), appearance.getWidth(),
                    appearance.getHeight());
            apparence.setImage(image);
            apparence.setShowDate(setting(UserProperties.GRAPHICSIGNATURE_DATE));
            // Reason and location count only when their settings are on and the text is not blank;
            // the text is trimmed.
            apparence.setReason(setting(UserProperties.GRAPHICSIGNATURE_MOTIVO) ? blankToNull(reason) : null);
            apparence.setLocation(setting(UserProperties.GRAPHICSIGNATURE_LOCALITA) ? blankToNull(location) : null);
            // Null for a new field, else the empty field the box fills.
            apparence.setFieldName(appearance.getFieldName());
            apparence.setPDFASignature(setting(UserProperties.GRAPHICSIGNATURE_PRESERVEPDFA));
            result.add(apparence);
        }
        return result;
    }

    // ---------------------------------------------------------------- settings and helpers

    /** The graphic-signature options are on unless set to "false" (as the settings panel shows them). */
    private static boolean setting(Property property) {
        // An unset option reads as "true"; only the exact text "false" turns it off, so "FALSE"
        // counts as on.
        return !"false".equals(ClientProperties.getInstance().get(property, "true"));
    }

    /** The chosen image file, else the chosen bundled image; null when the image is off. */
    private static byte[] signatureImage() {
        if (!setting(UserProperties.GRAPHICSIGNATURE_IMAGE)) {
            return null;
        }
        // A custom path is used when set; a failed read is logged and the bundled image is used
        // instead.
        String custom = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "");
        if (!custom.isEmpty()) {
            try {
                return Files.readAllBytes(new File(custom).toPath());
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return ImageHandler.retrieveByteArrayImage(defaultImage());
    }

    private static String previewImage() {
        if (!setting(UserProperties.GRAPHICSIGNATURE_IMAGE)) {
            return null;
        }
        String custom = ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE, "");
        // Same order as signatureImage but as a data URI; when the custom path yields null the
        // bundled image is used.
        String source = custom.isEmpty() ? null : ImageHandler.retrieveBase64ImageFromFile(new File(custom));
        return source != null ? source : ImageHandler.retrieveBase64Image(defaultImage());
    }

    private static String defaultImage() {
        // The setting names the bundled image; ".png" is appended to it.
        return ClientProperties.getInstance().get(UserProperties.GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE, "icon_big_semi_transparent") + ".png";
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String escape(String s) {
        // Document names go through HTML escaping before setInnerHTML.
        return StringEscapeUtils.escapeHtml4(s);
    }

    private void showMessage(String text, boolean error) {
        // The error class is added or taken off so the style matches the latest message.
        message.setInnerHTML(text);
        if (error) {
            message.addClass("pdfViewer_message_error");
        } else {
            message.removeClass("pdfViewer_message_error");
        }
    }

    private Button toolButton(DOMElement parent, String suffix, String html, String titleKey) {
        // The content is fixed HTML and the title is localized.
        Button button = new Button(id + suffix, parent, view, () -> html);
        button.addClass("pdfViewer_toolButton");
        button.setAttribute("title", i18n.get(titleKey));
        return button;
    }

    private TextInput textField(DOMElement parent, String suffix, String labelKey) {
        // The label and the input share the id suffix, with "_label" added for the label.
        DivContainer label = new DivContainer(id + suffix + "_label", parent, view);
        label.addClass("pdfViewer_fieldLabel");
        label.setInnerHTML(i18n.get(labelKey));
        TextInput input = new TextInput(id + suffix, parent, view);
        input.addClass("cg-textInput");
        input.addClass("pdfViewer_fieldInput");
        return input;
    }

    /** Page functions of the viewers: the page calls them, they reach the viewer on screen. */
    private static final class PageFunctions extends InternalController {

        /**
         * One instance serves every viewer of its window, so each call must check the viewer on
         * screen.
         */
        private final View view;

        PageFunctions(BaseController controller, View view) {
            super(controller, view);
            this.view = view;
        }

        /** A box drawn on a page, in pixels from the page element's top-left corner. */
        @JSFunction
        public void pdfViewerBoxDrawn(String pageId, double x, double y, double width, double height) {
            // The call goes on only when the viewer on screen is in this window; its work is
            // queued on that viewer's worker.
            PdfViewerPanel viewer = current;
            if (viewer != null && viewer.view == view) {
                viewer.work(() -> viewer.boxDrawn(pageId, x, y, width, height));
            }
        }
    }
}
