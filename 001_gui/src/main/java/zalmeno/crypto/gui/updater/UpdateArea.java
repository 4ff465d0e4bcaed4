package zalmeno.crypto.gui.updater;

/**
 * One update source: the URL of the program's files (apps) and the URL of the updater's files.
 * Either may be null or empty. The type is unset until Updater.downloadUpdate decides it.
 */
public class UpdateArea {

	public enum Type {
		STANDARD, INSTALLER
	}

	private final String appsUrl;
	private final String updaterUrl;
	private Type type;

	public UpdateArea(String appsUrl, String updaterUrl) {
		this.appsUrl = appsUrl;
		this.updaterUrl = updaterUrl;
	}

	public String getAppsUrl() {
		return appsUrl;
	}

	public String getUpdaterUrl() {
		return updaterUrl;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
