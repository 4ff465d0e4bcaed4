package zalmeno.crypto.gui.service.i18n;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts of one bundle (base name as a slash path, e.g. "zalmeno/crypto/gui/theme/i18n/i18n").
 * Italian is the default bundle (i18n.properties), English is i18n_en.properties; the language is
 * UserProperties.LANGUAGE ("IT"/"EN", Italian when unset), read at each lookup. A missing key
 * gives "->key<-".
 */
public class I18N {

	private static final Map<String, I18N> INSTANCES = new ConcurrentHashMap<>();
	private static final ResourceBundle.Control NO_FALLBACK =
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private final String baseName;

	private I18N(String baseName) {
		this.baseName = baseName;
	}

	public static I18N getInstance(String bundleBaseName) {
		return INSTANCES.computeIfAbsent(bundleBaseName, I18N::new);
	}

	public String get(String key) {
		ResourceBundle bundle = bundle();
		if (bundle != null && key != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return "->" + key + "<-";
	}

	/** The text formatted with String.format (%s, %d); the bare text when it does not fit the arguments. */
	public String get(String key, Object... args) {
		String text = get(key);
		if (args == null || args.length == 0) {
			return text;
		}
		try {
			return String.format(text, args);
		} catch (IllegalFormatException e) {
			return text;
		}
	}

	private ResourceBundle bundle() {
		String language = ClientProperties.getInstance().get(UserProperties.LANGUAGE, "IT");
		Locale locale = "EN".equalsIgnoreCase(language) ? Locale.ENGLISH : Locale.ITALIAN;
		try {
			// ResourceBundle caches the loaded bundles itself.
			return ResourceBundle.getBundle(baseName, locale, I18N.class.getClassLoader(), NO_FALLBACK);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
