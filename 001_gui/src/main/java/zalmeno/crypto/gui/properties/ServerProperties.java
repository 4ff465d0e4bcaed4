package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * Server-side configuration (TSA, remote signature, updater). The values normally come from the
 * installation settings file (Priority.FILE) and may be overridden by the user (Priority.USER).
 */
public final class ServerProperties {

	/** "true" = a custom domain is typed by the user. */
	public static final Property REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED = new Property("REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED");
	/** Signing domain; empty means "firma". */
	public static final Property REMOTE_SIGNATURE_DOMAIN = new Property("REMOTE_SIGNATURE_DOMAIN");
	/** "false" (or unset) = one domain text input, anything else = a combo box of the list below. */
	public static final Property REMOTE_SIGNATURE_MULTIPLE_DOMAINS = new Property("REMOTE_SIGNATURE_MULTIPLE_DOMAINS");
	/** ";"-separated domains. */
	public static final Property REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST = new Property("REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST");
	public static final Property REMOTE_SIGNATURE_SELECTED_USER = new Property("REMOTE_SIGNATURE_SELECTED_USER");
	public static final Property REMOTE_SIGNATURE_SERVER_1 = new Property("REMOTE_SIGNATURE_SERVER_1");
	public static final Property REMOTE_SIGNATURE_SERVER_2 = new Property("REMOTE_SIGNATURE_SERVER_2");
	/** User names joined by ";". */
	public static final Property REMOTE_SIGNATURE_USERLIST = new Property("REMOTE_SIGNATURE_USERLIST");
	/** "true" (or unset) = default servers, "false" = servers typed by the user. */
	public static final Property USE_DSD = new Property("USE_DSD");

	public static final Property TSA_ACCOUNT = new Property("TSA_ACCOUNT");
	public static final Property TSA_PASSWORD = new Property("TSA_PASSWORD");
	public static final Property TSA_POLICY = new Property("TSA_POLICY");
	public static final Property TSA_SERVER_ADDRESS = new Property("TSA_SERVER_ADDRESS");

	public static final Property UPDATER_BASIC_AUTH_USER = new Property("UPDATER_BASIC_AUTH_USER");
	public static final Property UPDATER_BASIC_AUTH_PSW = new Property("UPDATER_BASIC_AUTH_PSW");
	/** Update area of the software updater: the apps URL and the updater URL. */
	public static final Property UPDATER_APPS_URL = new Property("UPDATER_APPS_URL");
	public static final Property UPDATER_UPDATER_URL = new Property("UPDATER_UPDATER_URL");
	/** Trusted-root list of the root updater (a PEM bundle), fetched with the UPDATER_BASIC_AUTH_* credentials. */
	public static final Property ROOT_LIST_URL = new Property("ROOT_LIST_URL");

	private ServerProperties() {
	}
}
