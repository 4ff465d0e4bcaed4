package zalmeno.crypto.gui;

import zalmeno.crypto.gui.encrypt.DecryptFormController;
import zalmeno.crypto.gui.encrypt.EncryptFormController;
import zalmeno.crypto.gui.form.settings.SettingsController;
import zalmeno.crypto.gui.form.verify.VerifyFormController;
import zalmeno.crypto.gui.infopanel.InfoPanelController;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.signature.SignatureFormController;
import zalmeno.crypto.gui.timestamp.TimestampFormController;
import zalmeno.crypto.gui.utils.CGController;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The main window: page /zalmeno/crypto/gui/main.html with the full menu bar (Sign, Verify,
 * Encrypt, Decrypt, Time-stamp, Settings, Info). Each form entry shows its form controller in the
 * window's content area (one container per entry; a form is created on its first opening and kept,
 * with its files, when another entry is chosen); the forms get this controller as parent and
 * OVERLAY_ID, the container of their step panels, which cover the whole window. Settings and Info
 * open as modal panels over the window.
 */
public class MainWindowController extends CGController {

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	public static final String PAGE = "/zalmeno/crypto/gui/main.html";
	/** Style list handed to every form: the shared theme (style sheet and page script). */
	public static final List<String> FORM_STYLES = List.of("theme:theme.css", "theme:theme.js");

	public static final String ENTRY_SIGN = "main_menu_sign";
	public static final String ENTRY_VERIFY = "main_menu_verify";
	public static final String ENTRY_ENCRYPT = "main_menu_encrypt";
	public static final String ENTRY_DECRYPT = "main_menu_decrypt";
	public static final String ENTRY_TIMESTAMP = "main_menu_timestamp";
	public static final String ENTRY_SETTINGS = "main_menu_settings";
	public static final String ENTRY_INFO = "main_menu_info";

	private final String version;
	private final String build;
	/** Form of each form entry, in menu order. */
	private final Map<String, Supplier<CGController>> formFactories = new LinkedHashMap<>();
	private final Map<String, CGController> forms = new LinkedHashMap<>();
	private final Map<String, DivContainer> formContainers = new LinkedHashMap<>();
	private CGMenuBar menuBar;
	private String shownEntry;
	private boolean panelOpen = false;

	public MainWindowController(String version, String build) {
		super(PAGE, List.of("/zalmeno/crypto/gui/form/rootupdater/rootUpdater.css"), null);
		this.version = version;
		this.build = build;
		formFactories.put(ENTRY_SIGN, () -> new SignatureFormController(this, OVERLAY_ID, FORM_STYLES));
		formFactories.put(ENTRY_VERIFY, () -> new VerifyFormController(this, OVERLAY_ID, FORM_STYLES));
		formFactories.put(ENTRY_ENCRYPT, () -> new EncryptFormController(this, OVERLAY_ID, FORM_STYLES));
		formFactories.put(ENTRY_DECRYPT, () -> new DecryptFormController(this, OVERLAY_ID, FORM_STYLES));
		formFactories.put(ENTRY_TIMESTAMP, () -> new TimestampFormController(this, OVERLAY_ID, FORM_STYLES));
	}

	/** Builds the window and shows it; the callback set with onClose runs when it closes. */
	@Override
	public void open() {
		View window = new ViewBuilder(this)
				.setTitle(i18n.get("app_title"))
				.setResizable(true)
				.setViewArea(new Region(0, 0, 1100, 740))
				.build();
		window.onClose(event -> remove());
		window.show();
	}

	@Override
	public void documentOnLoad() {
		view.startBuffering();
		DivContainer barHost = new DivContainer("main_menuBarHost", "main_menuBar", view);
		menuBar = CGMenuBar.getMenuBarBuilder()
				.addEntry(ENTRY_SIGN, i18n.get("menu_sign"), this::openSign)
				.addEntry(ENTRY_VERIFY, i18n.get("menu_verify"), this::openVerify)
				.addEntry(ENTRY_ENCRYPT, i18n.get("menu_encrypt"), this::openEncrypt)
				.addEntry(ENTRY_DECRYPT, i18n.get("menu_decrypt"), this::openDecrypt)
				.addEntry(ENTRY_TIMESTAMP, i18n.get("menu_timestamp"), this::openTimestamp)
				.addEntry(ENTRY_SETTINGS, i18n.get("menu_settings"), this::openSettings)
				.addEntry(ENTRY_INFO, i18n.get("menu_info"), this::openInfo)
				.setAppTitle(i18n.get("app_title"))
				.setIsMinimizable(true)
				.setIsMaximizable(true)
				.setParent(barHost)
				.setView(view)
				.setOnExitClick(event -> view.close())
				.build();
		applyEntrySettings();
		view.stopBuffering();
		// The start's root update and update question show in this window from now on.
		CryptoGuiApp.mainWindowShown(view);
		openSign();
	}

	// ------------------------------------------------------------------ menu entries

	public void openSign() {
		showForm(ENTRY_SIGN);
	}

	/** Verify entry: shows VerifyFormController. */
	public void openVerify() {
		showForm(ENTRY_VERIFY);
	}

	public void openEncrypt() {
		showForm(ENTRY_ENCRYPT);
	}

	/** Decrypt entry: shows DecryptFormController. */
	public void openDecrypt() {
		showForm(ENTRY_DECRYPT);
	}

	public void openTimestamp() {
		showForm(ENTRY_TIMESTAMP);
	}

	/**
	 * Shows the Sign form and returns it (null while a modal panel is open): the Verify screen
	 * hands it a signed file for an added signature or a counter-signature.
	 */
	public CGController showSignForm() {
		showForm(ENTRY_SIGN);
		return ENTRY_SIGN.equals(shownEntry) ? forms.get(ENTRY_SIGN) : null;
	}

	/** Settings as a modal panel; on close the entries follow the Functions settings. */
	public void openSettings() {
		if (!startPanel()) {
			return;
		}
		DivContainer host = new DivContainer("main_settingsHost", OVERLAY_ID, view);
		SettingsController settings = new SettingsController(host, view, null);
		settings.onClose(() -> {
			settings.remove();
			host.remove();
			endPanel();
			applyEntrySettings();
		});
	}

	/** Info panel with the program's version and build; closed by its exit button or Esc. */
	public void openInfo() {
		if (!startPanel()) {
			return;
		}
		DivContainer host = new DivContainer("main_infoHost", OVERLAY_ID, view);
		InfoPanelController info = new InfoPanelController(host, version, build, view);
		info.onClose(() -> {
			info.remove();
			host.remove();
			endPanel();
		});
	}

	/** Titles of the forms go to the menu bar (the app title comes back with the next entry). */
	@Override
	public void setTitle(String title) {
		if (menuBar != null) {
			menuBar.setTitle(title);
		}
	}

	@Override
	public void refresh() {
		applyEntrySettings();
	}

	// ------------------------------------------------------------------ forms

	/**
	 * Shows the form of a form entry: created and drawn into a new content container on its first
	 * opening, shown again (and made the window's drop target) afterwards.
	 */
	private synchronized void showForm(String entry) {
		if (panelOpen || entry.equals(shownEntry)) {
			return;
		}
		CGController form = forms.get(entry);
		boolean created = form == null;
		if (created) {
			form = formFactories.get(entry).get();
			DivContainer container = new DivContainer("main_form_" + entry, CONTENT_ID, view);
			container.addClass("main_form");
			// The toolkit draws a form into the element marked data-cg-content.
			for (DivContainer other : formContainers.values()) {
				other.removeAttribute("data-cg-content");
			}
			container.setAttribute("data-cg-content", "");
			forms.put(entry, form);
			formContainers.put(entry, container);
		}
		view.execute("var w = document.getElementById('main_welcome'); if (w) { w.style.display = 'none'; }");
		for (Map.Entry<String, DivContainer> other : formContainers.entrySet()) {
			other.getValue().setVisible(other.getKey().equals(entry));
		}
		shownEntry = entry;
		menuBar.setSelectedEntry(entry);
		menuBar.setTitle(i18n.get("app_title"));
		view.setDragAndDropEnabled(true);
		if (created) {
			form.open();
		} else {
			activate(form);
			form.refresh();
		}
	}

	/** Encrypt, Decrypt and Time-stamp follow SHOW_CIFRA, SHOW_DECIFRA and SHOW_MARCA ("false" hides). */
	private void applyEntrySettings() {
		if (menuBar == null) {
			return;
		}
		boolean hidesShown = false;
		Property[] settings = { UserProperties.SHOW_CIFRA, UserProperties.SHOW_DECIFRA, UserProperties.SHOW_MARCA };
		String[] entries = { ENTRY_ENCRYPT, ENTRY_DECRYPT, ENTRY_TIMESTAMP };
		for (int i = 0; i < entries.length; i++) {
			boolean visible = !"false".equals(ClientProperties.getInstance().get(settings[i], "true"));
			menuBar.setEntryVisible(entries[i], visible);
			hidesShown |= !visible && entries[i].equals(shownEntry);
		}
		if (hidesShown) {
			openSign();
		}
	}

	// ------------------------------------------------------------------ modal panels

	/** One modal panel at a time; drops are off while it is open. */
	private synchronized boolean startPanel() {
		if (panelOpen) {
			return false;
		}
		panelOpen = true;
		view.setDragAndDropEnabled(false);
		return true;
	}

	private synchronized void endPanel() {
		panelOpen = false;
		view.setDragAndDropEnabled(true);
	}
}
