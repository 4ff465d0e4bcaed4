package zalmeno.crypto.gui;

import zalmeno.crypto.gui.form.proxy.CryptoGuiProxyAuthenticator;
import zalmeno.crypto.gui.form.rootupdater.RootUpdaterMinimalPanel;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.updater.Updater;
import zalmeno.crypto.gui.updater.UpdaterPanel;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.ThemeURLStreamHandler;
import zalmeno.crypto.gui.utils.armp.ARMPThread;
import zalmeno.crypto.gui.utils.rootupdater.CertDBLoader;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.utils.LockApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The program's start. The boot order is forced by the code (see boot()): settings, the theme: URL
 * handler, logging, the single-instance lock, the proxy authenticator, the certificate database
 * and the validator, the root update, the licence check and the update check; then the main window.
 * Closing the main window runs the exit clean-up and ends the program.
 */
public class CryptoGuiApp {

	/** Lock file in the work folder that keeps a second instance from starting. */
	public static final String LOCK_FILE_NAME = "cryptogui.lock";

	private static final CountDownLatch closed = new CountDownLatch(1);
	private static EllipsLogger log;
	private static String lockPath;
	/** The main window's view once its page is drawn: the root update and the update question show there. */
	private static final CompletableFuture<View> mainWindow = new CompletableFuture<>();
	/** The root update of the start (null: none); the main window shows it with RootUpdaterMinimalPanel. */
	private static volatile RootUpdaterModel rootUpdate;
	private static volatile UpdaterPanel updates;

	public static void main(String[] args) {
		try {
			boot();
		} catch (IOException e) {
			System.err.println("Cannot start: " + e.getMessage());
			System.exit(1);
			return;
		} catch (IllegalStateException e) {
			// Second instance: the first one keeps running.
			System.err.println(e.getMessage());
			System.exit(2);
			return;
		}

		// 8. The main window; closing it ends the program.
		Properties version = readVersion();
		MainWindowController mainWindow = new MainWindowController(version.getProperty("version", ""),
				version.getProperty("build", ""));
		mainWindow.onClose(CryptoGuiApp::exit);
		mainWindow.open();
		// The program lives as long as its main window: main waits for exit() (the window's own
		// keep-alive starts asynchronously, after main could have returned).
		try {
			closed.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Steps 1-7 of the start, in the order the code needs them.
	 *
	 * @throws IOException when the settings cannot be read
	 * @throws IllegalStateException when another instance holds the lock
	 */
	static void boot() throws IOException {
		// 1. Settings, before any class that fixes paths from them at load time (LdapEndPointLoader).
		ClientProperties properties = ClientProperties.load();

		// 2. The theme: URL handler, before any class with icon fields built from theme: URLs loads.
		ThemeURLStreamHandler.register();

		// 3. Logging, before the first logger is created (the loggers read their level once).
		setUpLogging(properties);
		log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		log.info("Starting; work folder " + properties.get(AppProperties.WORK_FOLDER));

		// 4. Single instance; the lock path is the one handed to the updater.
		lockPath = new File(properties.get(AppProperties.WORK_FOLDER), LOCK_FILE_NAME).getAbsolutePath();
		if (!LockApplication.lock(lockPath)) {
			log.error("Another instance holds " + lockPath);
			throw new IllegalStateException("The program is already running (lock " + lockPath + ").");
		}

		// 5. Network calls that meet a proxy asking for credentials ask the user.
		properties.getNetworkConfig().setProxyAuthenticator(new CryptoGuiProxyAuthenticator());

		// 6. Trust store and validator (loaded in the background; loadValidator runs once).
		CertDBLoader certDBLoader = new CertDBLoader();
		ValidationFacade.setCertDBLoader(certDBLoader);
		ValidationFacade.loadValidator();

		// 7. Root certificates, licence, software update.
		updateRootCertificates(certDBLoader);
		ARMPThread.start(properties.get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, ""), "", "", log);
		checkForUpdates();
	}

	/**
	 * Root certificate update of the CertDb from the trusted-root list of the settings
	 * (ServerProperties.ROOT_LIST_URL), in the background once the main window shows its progress.
	 */
	private static void updateRootCertificates(CertDBLoader certDBLoader) {
		String url = ClientProperties.getInstance().get(ServerProperties.ROOT_LIST_URL, "");
		if (url.isEmpty()) {
			log.info("No trusted-root list in the settings: no root certificate update");
			return;
		}
		RootUpdaterModel model = new RootUpdaterModel();
		rootUpdate = model;
		Thread update = new Thread(() -> {
			awaitMainWindow();
			certDBLoader.update(url, model);
			// The panel stays a moment at its end, then goes (also after a failure, which is logged).
			sleep(1500);
			model.hideGUI();
		}, "root-updater");
		update.setDaemon(true);
		update.start();
	}

	/**
	 * Software update check of the update area of the settings
	 * (ServerProperties.UPDATER_APPS_URL, UPDATER_UPDATER_URL; the program's files in
	 * BASE_FOLDER/apps), in the background; a newer version is offered in the main window.
	 */
	private static void checkForUpdates() {
		ClientProperties properties = ClientProperties.getInstance();
		String appsUrl = properties.get(ServerProperties.UPDATER_APPS_URL, "");
		if (appsUrl.isEmpty()) {
			log.info("No update area in the settings: no update check");
			return;
		}
		String version = readVersion().getProperty("version", "");
		String appsPath = new File(properties.get(AppProperties.BASE_FOLDER), "apps").getAbsolutePath();
		UpdaterPanel panel = new UpdaterPanel(new Updater(version, appsUrl, properties.get(ServerProperties.UPDATER_UPDATER_URL, ""),
				appsPath, lockPath), version);
		updates = panel;
		Thread check = new Thread(() -> {
			Updater.Update kind = panel.check();
			View window = kind == Updater.Update.NO ? null : awaitMainWindow();
			if (window != null) {
				panel.ask(window, CGController.OVERLAY_ID, kind);
			}
		}, "update-check");
		check.setDaemon(true);
		check.start();
	}

	/**
	 * Pending update applied at exit: the updater program is launched on a downloaded
	 * update; it waits for this process to end.
	 */
	private static void applyPendingUpdate() {
		if (updates != null) {
			updates.applyPending();
		}
	}

	/**
	 * Called by the main window once its page is drawn: the root update's progress gets its place
	 * at the foot of the window (RootUpdaterMinimalPanel, shown while the update runs).
	 */
	static void mainWindowShown(View view) {
		RootUpdaterModel model = rootUpdate;
		if (model != null) {
			DivContainer host = new DivContainer("main_rootUpdater", CGController.BODY_ID, view);
			host.addClass("main_rootUpdater");
			host.setVisible(false);
			ObservableListener<Boolean> showListener = new ObservableListener<Boolean>() {
				@Override
				protected void run(Boolean shown) {
					host.setVisible(Boolean.TRUE.equals(shown));
				}
			};
			new RootUpdaterMinimalPanel(model, showListener, null).draw(host, view);
		}
		mainWindow.complete(view);
	}

	/** The main window's view, or null when it is not drawn within a minute (no window). */
	private static View awaitMainWindow() {
		try {
			return mainWindow.get(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * slf4j-simple (behind EllipsLoggerFactory) writes to WORK_FOLDER/logs/cryptogui.log with the
	 * level of UserProperties.LOG_LEVEL (NONE = off, INFO, DEBUG); the level is always the setting's
	 * (mvn -q sets its own), the other org.slf4j.simpleLogger.* given on the command line win. The
	 * updater logs into the same folder.
	 */
	private static void setUpLogging(ClientProperties properties) {
		String level = properties.get(UserProperties.LOG_LEVEL, LoggerLevel.NONE.name());
		String simpleLevel = LoggerLevel.DEBUG.name().equals(level) ? "debug"
				: LoggerLevel.INFO.name().equals(level) ? "info" : "off";
		File logs = GUIUtils.getLogFolder();
		logs.mkdirs();
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", simpleLevel);
		setIfAbsent("org.slf4j.simpleLogger.logFile", new File(logs, GUIUtils.LOG_FILE_NAME).getAbsolutePath());
		setIfAbsent("org.slf4j.simpleLogger.showDateTime", "true");
		setIfAbsent("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
		setIfAbsent("updater.logDir", logs.getAbsolutePath());
	}

	private static void setIfAbsent(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static Properties readVersion() {
		Properties version = new Properties();
		try (InputStream in = CryptoGuiApp.class.getResourceAsStream("/zalmeno/crypto/gui/version.properties")) {
			if (in != null) {
				version.load(in);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return version;
	}

	/** 9. Exit: the clean-up, then the process ends. */
	private static void exit() {
		cleanUp();
		closed.countDown();
		System.exit(0);
	}

	/**
	 * Exit clean-up: the PDF page server and page loader (neither started when no PDF was opened),
	 * the single-instance lock, a pending update.
	 */
	static void cleanUp() {
		log.info("Closing");
		try {
			PdfLoaderServer.stop();
		} catch (Exception e) {
			log.error("PdfLoaderServer.stop failed", e);
		}
		try {
			PdfPagesLoader.shutDown();
		} catch (Exception e) {
			log.error("PdfPagesLoader.shutDown failed", e);
		}
		LockApplication.releaseLock(lockPath);
		applyPendingUpdate();
	}
}
