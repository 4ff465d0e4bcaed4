package zalmeno.crypto.gui.pdf.bean;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.service.i18n.I18N;

/**
 * A document that cannot take a copy of an appearance in the same place: its page count and the
 * reason.
 */
public class PdfWrongDocument {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/pdf/i18n/i18n");

    /** Why the appearance cannot be copied. */
    public enum State {
        /** The document has no page with the appearance's number. */
        MISSING_PAGE("pdf_viewer__multiAppOutcome__state_missingPage"),
        /** The page is too small: the box would fall outside it. */
        OUT_OF_PAGE("pdf_viewer__multiAppOutcome__state_outOfPage");

        private final String key;

        State(String key) {
            this.key = key;
        }

        public String getDescription() {
            return i18n.get(key);
        }
    }

    private final FileToSign file;

    private final int pages;

    private final State state;

    public PdfWrongDocument(FileToSign file, int pages, State state) {
        this.file = file;
        this.pages = pages;
        this.state = state;
    }

    public FileToSign getFile() {
        return file;
    }

    public int getPages() {
        return pages;
    }

    public State getState() {
        return state;
    }
}
