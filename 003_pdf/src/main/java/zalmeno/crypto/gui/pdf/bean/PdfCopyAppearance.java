package zalmeno.crypto.gui.pdf.bean;

import java.awt.Dimension;

/**
 * How an appearance is copied to another document: the size (in points) of the page of that
 * document that takes the copy, the page with the same number as the source appearance's.
 */
public class PdfCopyAppearance {

    private final Dimension destinationPageDimension;

    public PdfCopyAppearance(Dimension destinationPageDimension) {
        this.destinationPageDimension = destinationPageDimension;
    }

    public Dimension getDestinationPageDimension() {
        return destinationPageDimension;
    }
}
