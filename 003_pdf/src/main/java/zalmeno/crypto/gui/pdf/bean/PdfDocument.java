package zalmeno.crypto.gui.pdf.bean;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.pdf.guielements.CGAppearance;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * A PDF taking part in a graphic signature: the file, the appearances placed on it (in placing
 * order, which is the signing order) and, once read, the visible area (crop box) of each page.
 * Two documents are equal when they are the same file.
 */
public class PdfDocument {

    private final FileToSign document;

    private final List<CGAppearance> appearances = new ArrayList<>();

    /** Appearances by page number (zero-based). */
    private final TreeMap<Integer, List<CGAppearance>> signedPages = new TreeMap<>();

    /** Crop box of each page in user space; null until read. */
    private List<Rectangle2D.Float> pageBoxes;

    public PdfDocument(FileToSign document) {
        this.document = document;
    }

    public FileToSign getDocument() {
        return document;
    }

    public void addAppearance(CGAppearance appearance) {
        appearances.add(appearance);
    }

    public void addSignedPage(int pageId, CGAppearance appearance) {
        signedPages.computeIfAbsent(pageId, k -> new ArrayList<>()).add(appearance);
    }

    /** Takes the appearance off the document and off its page. */
    public void removeAppearance(CGAppearance appearance) {
        appearances.remove(appearance);
        List<CGAppearance> onPage = signedPages.get(appearance.getPageId());
        if (onPage != null) {
            onPage.remove(appearance);
            if (onPage.isEmpty()) {
                signedPages.remove(appearance.getPageId());
            }
        }
    }

    public List<CGAppearance> getAppearances() {
        return Collections.unmodifiableList(appearances);
    }

    /** The first page holding an appearance, or -1. */
    public int getFirstSignedPage() {
        return signedPages.isEmpty() ? -1 : signedPages.firstKey();
    }

    public boolean hasPages() {
        return pageBoxes != null;
    }

    public void setPages(PDDocument pdf) {
        List<Rectangle2D.Float> boxes = new ArrayList<>();
        for (PDPage page : pdf.getPages()) {
            PDRectangle r = page.getCropBox();
            boxes.add(new Rectangle2D.Float(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
        }
        pageBoxes = boxes;
    }

    /** Reads the page boxes from the file (an office document through its PDF), once. */
    public void readPages() throws IOException {
        if (pageBoxes != null) {
            return;
        }
        File pdfFile = OfficeDocumentConverter.needConversion(document) ? OfficeDocumentConverter.convert(document) : document;
        try (PDDocument pdf = PDDocument.load(pdfFile, MemoryUsageSetting.setupTempFileOnly())) {
            setPages(pdf);
        }
    }

    public int getPageCount() {
        return pageBoxes == null ? 0 : pageBoxes.size();
    }

    /** The crop box of the page, in user space (x, y: lower-left corner). */
    public Rectangle2D.Float getPageBox(int page) {
        return (Rectangle2D.Float) pageBoxes.get(page).clone();
    }

    /** The page size in whole points. */
    public Dimension getPageDimension(int page) {
        Rectangle2D.Float box = pageBoxes.get(page);
        return new Dimension(Math.round(box.width), Math.round(box.height));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfDocument && document.getAbsolutePath().equals(((PdfDocument) o).document.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return document.getAbsolutePath().hashCode();
    }
}
