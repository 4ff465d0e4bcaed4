/*
 * Runs an embedded Jetty server on the loopback interface that serves PdfLoaderServlet at
 * /pages/load, so page images can be fetched over HTTP. start tries ports 50000 to 50099 and keeps
 * the first one that binds, and getAddress builds the base URL from that port. All state is
 * static, so there is one server per JVM.
 */
package zalmeno.crypto.gui.pdf.loader;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class PdfLoaderServer {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static Server server;

    private static boolean started = false;
    private static int port;

    public static void start() throws Exception {
        if (started) {
            return;
        }
        int i = 0;
        // If all 100 ports fail, the loop ends with started still false and start returns without
        // throwing.
        while (!started && i < 100) {
            try {
                server = new Server(new InetSocketAddress("127.0.0.1", i + 50000));

                final ServletContextHandler root = new ServletContextHandler(server, "/pages");
                root.addServlet(PdfLoaderServlet.class, "/load");

                server.start();
                started = true;
                // port is set only after server.start succeeds, so getAddress gives the port that
                // actually bound.
                port = 50000 + i;
            } catch (IOException e) {
                logger.error(e.getMessage() + " - Address: http://127.0.0.1:" + (i + 50000), e);
                i++;
            }
        }

    }

    public static void stop() throws Exception {
        if (!started) {
            return;
        }
        started = false;
        server.stop();
    }

    public static String getAddress() {
        return "http://127.0.0.1:" + port;
    }
}
