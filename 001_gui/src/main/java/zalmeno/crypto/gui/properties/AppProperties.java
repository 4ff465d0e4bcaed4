package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * Application values set at start-up by ClientProperties (not by any settings panel).
 */
public final class AppProperties {

	/** Installation folder (holds ldap_def.data and, by default, the installation settings file). */
	public static final Property BASE_FOLDER = new Property("BASE_FOLDER");
	/** "true" shows the version as BETA in the info panel. */
	public static final Property IS_BETA = new Property("IS_BETA");
	/** Per-user work folder (user settings, ldap.data, logs, lock files); no trailing separator. */
	public static final Property WORK_FOLDER = new Property("WORK_FOLDER");

	private AppProperties() {
	}
}
