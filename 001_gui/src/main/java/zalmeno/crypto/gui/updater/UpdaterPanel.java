package zalmeno.crypto.gui.updater;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;

import it.arubapec.ca.logger.utils.UpdateLogger;

import org.slf4j.Logger;

/**
 * The software update of the program's start, shown in the main window: Updater checks the update
 * area; when a newer version is there the user is asked (an alert), the download shows its
 * progress (a bar of the files and a bar of the bytes of the file being fetched) and Updater's
 * messages (AlertViewer); the downloaded update is applied at exit, by the updater program.
 */
public class UpdaterPanel implements AlertViewer {

	private static final Logger log = UpdateLogger.get();
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private final Updater updater;
	private final String version;
	private volatile View view;
	private volatile String parentId;
	private volatile boolean messageShown;
	private volatile boolean downloaded;

	/**
	 * @param updater the updater of the program's update area
	 * @param version the program's version
	 */
	public UpdaterPanel(Updater updater, String version) {
		this.updater = updater;
		this.version = version;
	}

	/**
	 * Asks the update area whether a newer version is there (over the network: not on the UI
	 * thread). NO when there is none or the check fails; a failure is logged.
	 */
	public Updater.Update check() {
		try {
			if (!updater.canUpdate()) {
				return Updater.Update.NO;
			}
			Updater.Update kind = updater.haveNewVersion(version);
			log.info("Update check: " + kind);
			return kind;
		} catch (Exception e) {
			log.error("Update check failed: " + e.getMessage(), e);
			return Updater.Update.NO;
		}
	}

	/**
	 * Asks the user, in the window of view (under the element parentId), whether to download the
	 * newer version; a FORCED update cannot be put off (closing its alert downloads it too).
	 */
	public void ask(View view, String parentId, Updater.Update kind) {
		this.view = view;
		this.parentId = parentId;
		String newVersion;
		try {
			newVersion = updater.getStableVersion();
		} catch (Exception e) {
			log.error("Cannot read the new version: " + e.getMessage(), e);
			return;
		}
		boolean urgent = kind == Updater.Update.CRITICAL || kind == Updater.Update.FORCED;
		CGAlert.builder(view).setAlertId("updater_question").setParentId(parentId)
				.setTitle(i18n.get("updater__title"))
				.setBodyText(i18n.get("updater__new_version", newVersion, version))
				.setType(urgent ? CGAlert.AlertType.WARNING : CGAlert.AlertType.INFORMATION)
				.setPrimaryButton(new CGAlert.CGAlertButton(i18n.get("updater__download"), true, event -> startDownload()))
				.setSecondaryButton(kind == Updater.Update.FORCED ? null
						: new CGAlert.CGAlertButton(i18n.get("updater__later"), false, null))
				.setOnClose(kind == Updater.Update.FORCED ? event -> startDownload() : null)
				.build();
	}

	/** Launches the updater program on the downloaded update, if there is one. */
	public void applyPending() {
		if (downloaded) {
			log.info("Applying the downloaded update: " + updater.applyUpdate(null));
		}
	}

	@Override
	public void showMessage(String title, String htmlMessage, CGAlert.AlertType type) {
		messageShown = true;
		log.info("Updater message: " + title + ": " + htmlMessage);
		View window = view;
		if (window != null) {
			CGAlert.builder(window).setAlertId("updater_message").setParentId(parentId).setTitle(title)
					.setBodyText(htmlMessage).setType(type)
					.setPrimaryButton(new CGAlert.CGAlertButton(i18n.get("certificate_details_form__close"), true, null))
					.build();
		}
	}

	/** Downloads on a thread of its own while a panel shows the progress; then tells the outcome. */
	private void startDownload() {
		Thread download = new Thread(() -> {
			DivContainer dummy = new DivContainer("updater_progressDummy", parentId, view);
			dummy.addClass("dummy");
			DivContainer panel = new DivContainer("updater_progress", parentId, view);
			panel.addClass("cg_alert");
			DivContainer title = new DivContainer("updater_progressTitle", panel, view);
			title.addClass("cg-menuBar");
			title.addClass("cg-menuBar-minimal");
			title.addClass("cg-menuBar-title");
			title.setInnerHTML(i18n.get("updater__title"));
			DivContainer text = new DivContainer("updater_progressTxt", panel, view);
			text.addClass("cg_alert_alertTxt");
			text.setInnerHTML(i18n.get("updater__downloading"));
			Bar files = new Bar("updater_totalBar", panel);
			Bar bytes = new Bar("updater_fileBar", panel);
			boolean ok;
			messageShown = false;
			try {
				ok = updater.downloadUpdate(files, bytes, this);
			} catch (Exception e) {
				log.error("Update download failed: " + e.getMessage(), e);
				ok = false;
			}
			panel.remove();
			dummy.remove();
			downloaded = ok;
			if (ok) {
				CGAlert.builder(view).setAlertId("updater_done").setParentId(parentId)
						.setTitle(i18n.get("updater__title")).setBodyText(i18n.get("updater__downloaded"))
						.setType(CGAlert.AlertType.INFORMATION)
						.setPrimaryButton(new CGAlert.CGAlertButton(i18n.get("updater__close_now"), true, event -> view.close()))
						.setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("updater__later"), false, null))
						.build();
			} else if (!messageShown) {
				showMessage(i18n.get("updater__title"), i18n.get("updater__download_failed"), CGAlert.AlertType.ERROR);
			}
		}, "updater-download");
		download.setDaemon(true);
		download.start();
	}

	/** A progress bar of the panel. */
	private final class Bar implements ProgressIndicator {

		private final DivContainer fill;
		private int min;
		private int max;
		private int value;
		private int shown = -1;

		Bar(String id, DivContainer parent) {
			DivContainer track = new DivContainer(id, parent, view);
			track.setStyle("height", "10px");
			track.setStyle("margin", "10px 24px");
			track.setStyle("borderRadius", "5px");
			track.setStyle("overflow", "hidden");
			track.setStyle("background", "var(--cg-border)");
			fill = new DivContainer(id + "_fill", track, view);
			fill.setStyle("height", "100%");
			fill.setStyle("width", "0%");
			fill.setStyle("background", "var(--cg-accent)");
		}

		@Override
		public void setMaximum(int max) {
			this.max = max;
			draw();
		}

		@Override
		public void setMinimum(int min) {
			this.min = min;
			draw();
		}

		@Override
		public void setValue(int value) {
			this.value = value;
			draw();
		}

		/** Redraws when the percentage changes (the byte bar is told every few kilobytes). */
		private void draw() {
			int percent = max > min ? (int) Math.min(100, Math.max(0, 100L * (value - min) / (max - min))) : 0;
			if (percent != shown) {
				shown = percent;
				fill.setStyle("width", percent + "%");
			}
		}
	}
}
