package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

/**
 * Layered settings store keyed by Property. A lookup returns the USER value when there is one,
 * else the FILE value, else the caller's default.
 * <ul>
 * <li>FILE: the built-in defaults (resource {@value #DEFAULTS_RESOURCE}), overlaid by the
 * installation settings file: the file named by system property {@value #SETTINGS_FILE_PROPERTY},
 * else {@value #SETTINGS_FILE_NAME} in BASE_FOLDER. Never written back.</li>
 * <li>USER: {@value #USER_FILE_NAME} in WORK_FOLDER, written by save().</li>
 * </ul>
 * WORK_FOLDER is the folder named by system property {@value #WORK_FOLDER_PROPERTY}, else
 * {@value #DEFAULT_WORK_FOLDER_NAME} in the user's home; BASE_FOLDER is the folder named by system
 * property {@value #BASE_FOLDER_PROPERTY}, else the working directory. Both are set at the FILE
 * priority when the settings load. Keys in the files are the constant names (e.g.
 * TSA_SERVER_ADDRESS=http://127.0.0.1:8080/tsa). All methods are thread-safe.
 */
public class ClientProperties {

	public enum Priority {
		USER, FILE
	}

	public static final String WORK_FOLDER_PROPERTY = "cryptogui.workFolder";
	public static final String BASE_FOLDER_PROPERTY = "cryptogui.baseFolder";
	public static final String SETTINGS_FILE_PROPERTY = "cryptogui.settingsFile";
	public static final String DEFAULT_WORK_FOLDER_NAME = ".cryptogui";
	public static final String SETTINGS_FILE_NAME = "cryptogui.properties";
	public static final String USER_FILE_NAME = "user.properties";
	public static final String DEFAULTS_RESOURCE = "/zalmeno/crypto/gui/properties/defaults.properties";

	private static ClientProperties instance;

	private final Map<Priority, Properties> layers = new EnumMap<>(Priority.class);
	private final File userFile;
	private final NetworkConfig networkConfig = new NetworkConfig();
	/** Set when a proxy value changes; the network configuration is refreshed on the next read. */
	private boolean networkDirty = true;

	private ClientProperties() throws IOException {
		layers.put(Priority.USER, new Properties());
		layers.put(Priority.FILE, new Properties());

		String work = System.getProperty(WORK_FOLDER_PROPERTY);
		File workFolder = (work != null && !work.isBlank()) ? new File(work)
				: new File(System.getProperty("user.home"), DEFAULT_WORK_FOLDER_NAME);
		String base = System.getProperty(BASE_FOLDER_PROPERTY);
		File baseFolder = new File((base != null && !base.isBlank()) ? base : System.getProperty("user.dir"));
		Files.createDirectories(workFolder.toPath());

		Properties file = layers.get(Priority.FILE);
		try (InputStream in = ClientProperties.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
			if (in != null) {
				file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		String named = System.getProperty(SETTINGS_FILE_PROPERTY);
		File settingsFile = (named != null && !named.isBlank()) ? new File(named) : new File(baseFolder, SETTINGS_FILE_NAME);
		read(settingsFile, file);
		file.setProperty(AppProperties.WORK_FOLDER.getKey(), workFolder.getAbsolutePath());
		file.setProperty(AppProperties.BASE_FOLDER.getKey(), baseFolder.getAbsolutePath());

		userFile = new File(workFolder, USER_FILE_NAME);
		read(userFile, layers.get(Priority.USER));
	}

	private static void read(File source, Properties target) throws IOException {
		if (source.isFile()) {
			try (Reader reader = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
				target.load(reader);
			}
		}
	}

	/**
	 * (Re)reads every layer from the files named above; later getInstance() calls return the new
	 * store. The start calls it first, before any class that fixes paths from the settings loads.
	 */
	public static synchronized ClientProperties load() throws IOException {
		instance = new ClientProperties();
		return instance;
	}

	public static synchronized ClientProperties getInstance() {
		if (instance == null) {
			try {
				load();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the settings: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	/** The value of the highest layer that has one, or null. */
	public synchronized String get(Property p) {
		String value = layers.get(Priority.USER).getProperty(p.getKey());
		return value != null ? value : layers.get(Priority.FILE).getProperty(p.getKey());
	}

	public synchronized String get(Property p, String defaultValue) {
		String value = get(p);
		return value != null ? value : defaultValue;
	}

	/** A null value removes the key from that layer. */
	public synchronized void set(Property p, String value, Priority priority) {
		if (value == null) {
			remove(p, priority);
			return;
		}
		layers.get(priority).setProperty(p.getKey(), value);
		touched(p);
	}

	public synchronized void remove(Property p, Priority priority) {
		layers.get(priority).remove(p.getKey());
		touched(p);
	}

	/** Writes the USER layer to WORK_FOLDER/user.properties (through a temporary file). */
	public synchronized void save() throws IOException {
		Path target = userFile.toPath();
		Files.createDirectories(target.getParent());
		Path tmp = Files.createTempFile(target.getParent(), USER_FILE_NAME, ".tmp");
		try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			layers.get(Priority.USER).store(writer, "User settings");
		}
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The network configuration of the current proxy settings. It is one object for the whole run:
	 * the proxy authenticator installed at start stays on it, and credentials typed into the proxy
	 * prompt stay for the session even when not saved.
	 */
	public synchronized NetworkConfig getNetworkConfig() {
		if (networkDirty) {
			networkConfig.setGenericMode(get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy"));
			networkConfig.setGenericType(get(NetworkProperties.PROXY_GENERIC_TYPE, "direct"));
			networkConfig.setGenericHost(get(NetworkProperties.PROXY_GENERIC_HOST, ""));
			networkConfig.setGenericPort(get(NetworkProperties.PROXY_GENERIC_PORT, ""));
			networkConfig.setGenericUser(get(NetworkProperties.PROXY_GENERIC_USER, ""));
			networkConfig.setGenericPassword(get(NetworkProperties.PROXY_GENERIC_PSW, ""));
			networkConfig.setLdapMode(get(NetworkProperties.PROXY_LDAP_MODE, "noProxy"));
			networkConfig.setLdapType(get(NetworkProperties.PROXY_LDAP_TYPE, "direct"));
			networkConfig.setLdapHost(get(NetworkProperties.PROXY_LDAP_HOST, ""));
			networkConfig.setLdapPort(get(NetworkProperties.PROXY_LDAP_PORT, ""));
			networkConfig.setLdapUser(get(NetworkProperties.PROXY_LDAP_USER, ""));
			networkConfig.setLdapPassword(get(NetworkProperties.PROXY_LDAP_PSW, ""));
			networkDirty = false;
		}
		return networkConfig;
	}

	private void touched(Property p) {
		if (p.getKey().startsWith("PROXY_")) {
			networkDirty = true;
		}
	}
}
