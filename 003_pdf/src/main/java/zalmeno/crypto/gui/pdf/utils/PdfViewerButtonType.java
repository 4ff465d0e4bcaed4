package zalmeno.crypto.gui.pdf.utils;

/**
 * Navigation buttons of the PDF viewer. The viewer shows the buttons its caller lists and, once
 * closed, gives back the one that closed it: NEXT goes on to sign, PREVIOUS returns to the form.
 */
public enum PdfViewerButtonType {
    NEXT,
    PREVIOUS
}
