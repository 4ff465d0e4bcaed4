package zalmeno.crypto.gui.pdf.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

import java.awt.Dimension;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The box of a graphic signature placed by the user on a PDF page. Its place is kept in points
 * from the top-left corner of the page's visible area (crop box), so it does not depend on the
 * zoom; while its document is shown it is drawn on the page element, with a button that removes it
 * and, when several documents are signed, a button that copies it to the other documents.
 */
public class CGAppearance {

    private final int page;

    private final float left;

    private final float top;

    private final float width;

    private final float height;

    /** Name of the empty signature field the box fills, or null for a new field. */
    private final String fieldName;

    private boolean multiSignShown;

    private boolean multiSignEnabled;

    private Consumer<CGAppearance> onDelete;

    private Consumer<CGAppearance> onMultiSign;

    private DivContainer box;

    private Button deleteButton;

    private Button multiSignButton;

    /**
     * page: zero-based page number; left, top: distance in points of the box's top-left corner
     * from the top-left corner of the page's crop box; width, height: size in points.
     */
    public CGAppearance(int page, float left, float top, float width, float height, String fieldName) {
        this.page = page;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fieldName = fieldName;
    }

    public int getPageId() {
        return page;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** True when the box lies inside a page of this size (points), half a point of slack. */
    public boolean fits(Dimension pageDimension) {
        return left + width <= pageDimension.width + 0.5f && top + height <= pageDimension.height + 0.5f;
    }

    /**
     * A new box on the same page number and at the same distance from the top-left corner, kept
     * inside a destination page of the given size (points). It fills no existing field and is not
     * drawn.
     */
    public CGAppearance copy(Dimension destinationPageDimension) {
        float l = Math.max(0, Math.min(left, destinationPageDimension.width - width));
        float t = Math.max(0, Math.min(top, destinationPageDimension.height - height));
        return new CGAppearance(page, l, t, width, height, null);
    }

    public void onDelete(Consumer<CGAppearance> onDelete) {
        this.onDelete = onDelete;
    }

    public void onMultiSign(Consumer<CGAppearance> onMultiSign) {
        this.onMultiSign = onMultiSign;
    }

    public void showMultiSignIcon(boolean show) {
        multiSignShown = show;
        if (multiSignButton != null) {
            multiSignButton.setVisible(show);
        }
    }

    public void enableMultiSign(boolean enable) {
        multiSignEnabled = enable;
        if (multiSignButton != null) {
            multiSignButton.setDisable(!enable);
        }
    }

    /**
     * Draws the box on the page element; scale is the element's pixels per point, imageSource the
     * signature image (a data URI) or null.
     */
    public void show(DOMElement pageElement, View view, String id, float scale, String imageSource,
                     String deleteTitle, String multiSignTitle) {
        hide();
        box = new DivContainer(id, pageElement, view);
        box.addClass("pdfViewer_appearance");
        box.setStyle("left", px(left * scale));
        box.setStyle("top", px(top * scale));
        box.setStyle("width", px(width * scale));
        box.setStyle("height", px(height * scale));
        if (imageSource != null && !imageSource.isEmpty()) {
            Image image = new Image(id + "_image", box, view);
            image.addClass("pdfViewer_appearanceImage");
            image.setAttribute("draggable", "false");
            image.setSource(imageSource);
        }
        deleteButton = new Button(id + "_delete", box, view, () -> "&#x2715;");
        deleteButton.addClass("pdfViewer_appearanceDelete");
        deleteButton.setAttribute("title", deleteTitle);
        deleteButton.onClick(event -> {
            if (onDelete != null) {
                onDelete.accept(this);
            }
        });
        multiSignButton = new Button(id + "_multiSign", box, view, () -> "");
        multiSignButton.addClass("pdfViewer_appearanceMultiSign");
        multiSignButton.setAttribute("title", multiSignTitle);
        multiSignButton.onClick(event -> {
            if (multiSignEnabled && onMultiSign != null) {
                onMultiSign.accept(this);
            }
        });
        showMultiSignIcon(multiSignShown);
        enableMultiSign(multiSignEnabled);
    }

    /** Takes the box off the page (the appearance itself stays). */
    public void hide() {
        if (box != null) {
            deleteButton.remove();
            multiSignButton.remove();
            box.remove();
            box = null;
            deleteButton = null;
            multiSignButton = null;
        }
    }

    private static String px(float v) {
        return String.format(Locale.ROOT, "%.2fpx", v);
    }
}
