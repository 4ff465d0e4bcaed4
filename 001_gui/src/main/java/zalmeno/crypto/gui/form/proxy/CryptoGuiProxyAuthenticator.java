/*
 * Asks the user for proxy credentials in a modal window and blocks the calling thread until that
 * window closes. Each call creates a ProxyAuthenticationFormController and shows it in a view. It
 * then waits on a zero-permit semaphore, stored under the calling thread, which the view's close
 * handler releases. Afterwards it returns the controller's result, which is null if the user
 * cancelled.
 */
package zalmeno.crypto.gui.form.proxy;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

import it.actalis.ellips.capi.http.arubautils.ProxyAutenticator;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;

public class CryptoGuiProxyAuthenticator implements ProxyAutenticator {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * The key is the requesting thread, so calls running at once never share a semaphore; entries
     * live only for the length of one getAuth call.
     */
    private static final Map<Thread, Semaphore> semaphores = new ConcurrentHashMap<>();

    @Override
    public PasswordAuthentication getAuth(String proxyName, String userName, String password) {
        // Without a connection type the request counts as "http", so saved credentials go to the
        // generic proxy keys rather than the LDAP ones.
        return getAuth(proxyName, userName, password, "http");
    }

    @Override
    public PasswordAuthentication getAuth(String proxyName, String userName, String password, String connectionType) {
        View view;
        Thread thread = Thread.currentThread();
        // Each call has its own semaphore (several threads may ask at once). It starts with zero
        // permits, so the acquire below waits until this call's view releases one on close.
        semaphores.put(thread, new Semaphore(0));

        ProxyAuthenticationFormController proxyAuthFormController = new ProxyAuthenticationFormController(proxyName, userName, password, connectionType);

        view = new ViewBuilder(proxyAuthFormController)
                .setDecorated(true)
                .setModalType(View.ModalType.APPLICATION_MODAL)
                .setOnTop(true)
                .setResizable(false)
                .setTitle(i18n.get("proxy_auth_title"))
                .setViewArea(new Region(0, 0, 520, 300))
                .build();
        view.onClose(event->
        {
            // The lookup uses the captured calling thread, not the current one, because the close
            // event need not fire on the thread that is waiting.
            semaphores.get(thread).release();
        });
        view.show();

        try {
            semaphores.get(thread).acquire();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the error is only logged and the method goes on to
            // return whatever the controller holds at that moment.
            logger.error(e.getMessage(), e);
        }

        semaphores.remove(thread);

        return proxyAuthFormController.getPasswordAuthentication();
    }
}
