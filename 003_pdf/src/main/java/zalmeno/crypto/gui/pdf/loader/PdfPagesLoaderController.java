package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.function.Consumer;

/**
 * Tells the open PDF viewer that the page server is sending the image of one of its pages (the
 * page element's id travels with the request as pageId).
 */
public class PdfPagesLoaderController {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static volatile Consumer<String> listener;

    private PdfPagesLoaderController() {
    }

    /** The viewer that receives the page ids from now on; null for none. */
    public static void setListener(Consumer<String> pageListener) {
        listener = pageListener;
    }

    /** Called by the page server's threads; never throws. */
    public static void startLoading(String pageId) {
        try {
            Consumer<String> l = listener;
            if (l != null && pageId != null) {
                l.accept(pageId);
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }
}
