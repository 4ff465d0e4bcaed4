package zalmeno.crypto.gui.utils;

/**
 * Key of one setting. The constants live in the *Properties holders of
 * zalmeno.crypto.gui.properties; the key is the name under which ClientProperties stores the
 * value (in the settings files too). Equality is by identity, which is enough because every key
 * exists once as a constant.
 */
public final class Property {

	private final String key;

	public Property(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
