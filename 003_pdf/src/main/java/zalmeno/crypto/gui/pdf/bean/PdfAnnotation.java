package zalmeno.crypto.gui.pdf.bean;

import java.awt.Rectangle;

/**
 * An empty signature field of a PDF page. The bounds are in PDF user space: x is the left edge, y
 * the top edge (the field's upper y), width and height the size in points.
 */
public class PdfAnnotation {

    private final Rectangle bounds;

    private final String title;

    public PdfAnnotation(Rectangle bounds, String title) {
        this.bounds = bounds;
        this.title = title;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    /** The field name (/T), or null when the field has none. */
    public String getTitle() {
        return title;
    }
}
