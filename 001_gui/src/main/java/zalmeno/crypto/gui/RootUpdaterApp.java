package zalmeno.crypto.gui;

import zalmeno.crypto.gui.form.rootupdater.RootUpdaterFormController;
import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.annotation.JSFunction;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

/**
 * The root certificate updater as a program of its own: its window shows RootUpdaterFormController
 * while CertDBLoader replaces the trusted roots of the CertDb (in the work folder of the settings)
 * with the trusted-root list at ServerProperties.ROOT_LIST_URL, and the completion tip appears
 * when it is done. Closing the window ends the program.
 */
public class RootUpdaterApp {

	private static final String PAGE = "/zalmeno/crypto/gui/form/rootupdater/rootUpdater.html";

	/** The completion tip (shown by RootUpdaterFormController when the update is done). */
	public static final Tip tip = new Tip();

	private static volatile View view;

	public static void main(String[] args) throws IOException, InterruptedException {
		// The same settings, theme: URLs and CertDb as the main program.
		ClientProperties properties = ClientProperties.load();
		ThemeURLStreamHandler.register();
		EllipsLogger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

		RootUpdaterModel model = new RootUpdaterModel();
		// The panel listens to the model once the page has drawn it; the update waits for that.
		CountDownLatch drawn = new CountDownLatch(1);
		RootUpdaterFormController controller = new RootUpdaterFormController(model) {
			@JSFunction
			@Override
			public void documentOnLoad() {
				super.documentOnLoad();
				drawn.countDown();
			}
		};
		view = new ViewBuilder(controller)
				.setTitle(i18n.get("root_updater__message_title"))
				.setResizable(false)
				.setViewArea(new Region(0, 0, 560, 340))
				.build();
		view.onClose(event -> System.exit(0));
		view.show();
		drawn.await();

		String url = properties.get(ServerProperties.ROOT_LIST_URL, "");
		log.info("Root certificate update from " + url);
		new CertDBLoader().update(url, model);
	}

	/** Shows the window. */
	public static void show() {
		if (view != null) {
			view.show();
		}
	}

	/** Hides the window (show() brings it back). */
	public static void hide() {
		onWindow(shell -> shell.setVisible(false));
	}

	/** Runs the action on the UI thread with the window's shell, if the window is there. */
	private static void onWindow(Consumer<Shell> action) {
		Display display = Display.getDefault();
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				for (Control child : shell.getChildren()) {
					if (child instanceof Browser && ((Browser) child).getUrl().contains(PAGE)) {
						action.accept(shell);
						return;
					}
				}
			}
		});
	}

	/**
	 * The completion tip: an SWT balloon ToolTip at the lower right corner of the window. Its
	 * methods may be called from any thread.
	 */
	public static final class Tip {

		private ToolTip toolTip;

		private Tip() {
		}

		public void setText(String text) {
			onToolTip(t -> t.setText(text));
		}

		public void setMessage(String message) {
			onToolTip(t -> t.setMessage(message));
		}

		public void setVisible(boolean visible) {
			onToolTip(t -> {
				Rectangle window = t.getParent().getBounds();
				t.setLocation(window.x + window.width - 40, window.y + window.height - 30);
				t.setVisible(visible);
			});
		}

		private void onToolTip(Consumer<ToolTip> action) {
			onWindow(shell -> {
				if (toolTip == null || toolTip.isDisposed()) {
					toolTip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
					toolTip.setAutoHide(true);
				}
				action.accept(toolTip);
			});
		}
	}
}
