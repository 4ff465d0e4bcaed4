package zalmeno.crypto.gui.updater;

import zalmeno.crypto.gui.utils.guielements.CGAlert;

/**
 * Shows Updater's messages to the user. The message body is HTML.
 */
public interface AlertViewer {

	void showMessage(String title, String htmlMessage, CGAlert.AlertType type);
}
