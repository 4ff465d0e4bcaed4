/*
 * Answers GET requests for one PDF page as a PNG image. It reads pageId, page and an optional zoom
 * from the query string, has PdfPagesLoader render the page, passes pageId to
 * PdfPagesLoaderController.startLoading, then streams the image. Any failure ends as an HTTP 500
 * while the response can still change.
 */
package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PdfLoaderServlet extends HttpServlet {

    private final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        String pageId = null;
        try {
            final Map map = request.getParameterMap();
            final String[] pageIdArr = (String[]) map.get("pageId");
            // A missing pageId or page parameter gives a null array here, and the resulting
            // exception is caught by the outer handler, which answers 500.
            pageId = pageIdArr[0];
            final String[] pageIndexArr = (String[]) map.get("page");
            int pageIndex = Integer.parseInt(pageIndexArr[0]);
            float zoomFactor = 1.0f;
            // Zoom is optional: if it is absent or not a number, the error is only logged and the
            // page renders at 1.0.
            try {
                final String[] zoomFactorArr = (String[]) map.get("zoom");
                zoomFactor = Float.parseFloat(zoomFactorArr[0]);
            } catch (final Exception e1) {
                logger.error(e1.getMessage(), e1);
            }

            response.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
            response.setHeader("Access-Control-Allow-Methods", "GET");
            response.setContentType("image/png");
            response.setStatus(HttpServletResponse.SC_OK);

            BufferedImage bufImg;
            if ((bufImg = PdfPagesLoader.loadPage(pageIndex, zoomFactor)) == null) {
                logger.error("Unable to load page " + pageId);
                // loadPage returns null once the document is closed. sendError replaces the 200
                // status set above because nothing has been written yet.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            PdfPagesLoaderController.startLoading(pageId);
            ImageIO.write(bufImg, "png", response.getOutputStream());

            response.getOutputStream().flush();
        } catch (final Throwable e) {
            if (pageId != null) {
                logger.error(e.getMessage() + " page " + pageId, e);
            } else {
                logger.error(e.getMessage(), e);
            }
            // Once ImageIO has started writing, the response may already be committed and its
            // status can't change, so the error is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
