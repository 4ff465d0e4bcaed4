package zalmeno.crypto.gui.utils;

/**
 * Shared constants of the program (not to be confused with it.actalis.vol.utils.Constants).
 */
public final class Constants {

	/**
	 * Owner name under which LDAP passwords are encrypted in ldap.data; changing it makes the
	 * stored passwords unreadable.
	 */
	public static final String USER_NAME = "cryptogui";

	/** File dialog filter for the graphic signature image (types ImageHandler can encode). */
	public static final String[] APPEARANCE_IMAGE_FORMATS = { "*.png;*.jpg;*.jpeg;*.gif;*.svg" };

	/** File types (no dot) that may be handed to the system viewer: documents that run no code. */
	public static final String[] SECURE_TO_OPEN_EXT = { "pdf", "txt", "xml", "csv", "rtf", "odt", "ods", "odp",
			"png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "svg" };

	private Constants() {
	}
}
