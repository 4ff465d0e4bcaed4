/*
 * Holds the base path of the timestamp module's translation resources.
 */
package zalmeno.crypto.gui.timestamp.utils;

public class Constants {

	public static final String I18N_TIMESTAMP_RESOURCE = "zalmeno/crypto/gui/timestamp/i18n/i18n"; //$NON-NLS-1$

}
