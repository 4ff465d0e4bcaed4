/*
 * Constant keys for user preferences, each a Property built from its own constant name, so
 * ClientProperties looks them up in the USER layer, then FILE, then the caller's default, and
 * save() writes those set at USER to user.properties; I18N reads LANGUAGE on every text lookup, so
 * a new language shows on the next text fetched.
 */
package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * User preferences, stored as strings (booleans as "true"/"false") at Priority.USER.
 */
public final class UserProperties {

	/** "IT" or "EN" (LanguagesCode names). */
	public static final Property LANGUAGE = new Property("LANGUAGE");
	/** "NONE", "INFO" or "DEBUG" (LoggerLevel names). */
	public static final Property LOG_LEVEL = new Property("LOG_LEVEL");
	/** A utc value of timezones.json, e.g. "GMT+01:00". */
	public static final Property TIME_ZONE = new Property("TIME_ZONE");
	/**
	 * None of these keys starts with "PROXY_", so setting or removing them never marks the network
	 * configuration for a refresh.
	 */
	public static final Property OPEN_FOLDER_BEHAVIOR = new Property("OPEN_FOLDER_BEHAVIOR");
	public static final Property OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER = new Property("OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER");

	/** Main window entries Encrypt, Decrypt and Time-stamp. */
	public static final Property SHOW_CIFRA = new Property("SHOW_CIFRA");
	public static final Property SHOW_DECIFRA = new Property("SHOW_DECIFRA");
	public static final Property SHOW_MARCA = new Property("SHOW_MARCA");

	/** Verification display options. */
	public static final Property SHOW_COMPRESSED = new Property("SHOW_COMPRESSED");
	public static final Property SHOW_FEA = new Property("SHOW_FEA");
	public static final Property SHOW_COMPRESSED_INTERMEDIATE = new Property("SHOW_COMPRESSED_INTERMEDIATE");

	/** Graphic signature appearance. */
	public static final Property GRAPHICSIGNATURE_IMAGE = new Property("GRAPHICSIGNATURE_IMAGE");
	public static final Property GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE = new Property("GRAPHICSIGNATURE_IMAGE_DEFAULTSOURCE");
	public static final Property GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE = new Property("GRAPHICSIGNATURE_IMAGE_CUSTOMSOURCE");
	public static final Property GRAPHICSIGNATURE_DATE = new Property("GRAPHICSIGNATURE_DATE");
	public static final Property GRAPHICSIGNATURE_MOTIVO = new Property("GRAPHICSIGNATURE_MOTIVO");
	public static final Property GRAPHICSIGNATURE_LOCALITA = new Property("GRAPHICSIGNATURE_LOCALITA");
	public static final Property GRAPHICSIGNATURE_PRESERVEPDFA = new Property("GRAPHICSIGNATURE_PRESERVEPDFA");

	/** Sign form defaults. */
	public static final Property MARK_ALWAYS = new Property("MARK_ALWAYS");
	public static final Property DEFAULT_PDF_FORMAT = new Property("DEFAULT_PDF_FORMAT");
	public static final Property DEFAULT_XML_FORMAT = new Property("DEFAULT_XML_FORMAT");

	/**
	 * The private constructor leaves the class a holder of constants only, so no instance is ever
	 * created.
	 */
	private UserProperties() {
	}
}
