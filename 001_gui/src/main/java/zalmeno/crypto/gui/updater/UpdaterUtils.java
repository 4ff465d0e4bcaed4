package zalmeno.crypto.gui.updater;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.arubapec.ca.logger.utils.UpdateLogger;
import it.arubapec.ca.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The update protocol of Updater. An update area (a local folder or a folder at a URL) lists its
 * files in "update.info", one line "&lt;SHA-256, lower-case hex&gt;:&lt;relative path&gt;" per file.
 * The apps area also holds "version.info" (listed like any other file): one line
 * "&lt;version&gt;[:&lt;NO|STANDARD|CRITICAL|FORCED&gt;]", the version its files make up and how urgent
 * the update to it is (STANDARD when left out). Remote areas are read over HTTP with the network
 * configuration and the UPDATER_BASIC_AUTH_* credentials.
 */
public final class UpdaterUtils {

	static final String UPDATE_INFO = "update.info";
	static final String VERSION_INFO = "version.info";

	private static final ObservableObject<Updater.DownloadState> downloadState = new ObservableObject<>(Updater.DownloadState.NOT_INIT);

	private UpdaterUtils() {
	}

	/**
	 * One file to download: from the URL into the destination, where the hash (null: not known)
	 * is the file's SHA-256 and the length its size (-1: not known).
	 */
	public static class DownloadFile {

		private final String strUrl;
		private final File destination;
		private final String hash;
		private final long contentLength;

		public DownloadFile(String strUrl, File destination, String hash, long contentLength) {
			this.strUrl = strUrl;
			this.destination = destination;
			this.hash = hash;
			this.contentLength = contentLength;
		}

		public String getStrUrl() {
			return strUrl;
		}
	}

	/** This program is not installer-based (Updater applies installers on Windows only): null. */
	public static String getInstallerName() {
		return null;
	}

	/**
	 * True when a file of the remote list is missing from the local list of localFolder or has
	 * another hash there. Entries named in disabledLines (by path or by whole line; may be null)
	 * do not count, and no remote URL means nothing new.
	 */
	public static boolean haveNewVersion(String localFolder, String remoteUrl, List<String> disabledLines) throws IOException, URISyntaxException {
		if (remoteUrl == null || remoteUrl.isEmpty()) {
			return false;
		}
		Map<String, String> local = readLocalList(localFolder);
		for (Map.Entry<String, String> entry : readRemoteList(remoteUrl).entrySet()) {
			if (disabledLines != null && (disabledLines.contains(entry.getKey())
					|| disabledLines.contains(entry.getValue() + ":" + entry.getKey()))) {
				continue;
			}
			if (!entry.getValue().equals(local.get(entry.getKey()))) {
				return true;
			}
		}
		return false;
	}

	/** NO unless the version served in appsUrl's version.info is newer than currentSwVersion. */
	public static Updater.Update haveNewVersion(String appsUrl, String currentSwVersion) throws IOException, URISyntaxException {
		String[] info = readVersionInfo(appsUrl);
		if (compareVersions(info[0], currentSwVersion) <= 0) {
			return Updater.Update.NO;
		}
		try {
			return info.length > 1 ? Updater.Update.valueOf(info[1].trim().toUpperCase()) : Updater.Update.STANDARD;
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown update kind in " + appsUrl + "/" + VERSION_INFO + ": " + info[1]);
		}
	}

	/** An installer is new when the remote list holds it with another hash than the local list. */
	public static boolean haveNewInstallerVersion(String appsFolder, String appsUrl) throws IOException, URISyntaxException {
		String name = getInstallerName();
		if (name == null || appsUrl == null || appsUrl.isEmpty()) {
			return false;
		}
		String remoteHash = readRemoteList(appsUrl).get(name);
		return remoteHash != null && !remoteHash.equals(readLocalList(appsFolder).get(name));
	}

	/** The version served in appsUrl's version.info. */
	public static String getStableVersion(String appsUrl) throws IOException, URISyntaxException {
		return readVersionInfo(appsUrl)[0];
	}

	/**
	 * Checks that the downloaded files and the unchanged files of updaterFolder together make up
	 * the remote list of updaterUrl (the image of the new updater folder): every listed file is in
	 * downloadFolder, or else in updaterFolder, with its hash.
	 *
	 * @throws IOException when a file is missing or differs
	 */
	public static void prepareImage(String updaterFolder, String downloadFolder, String updaterUrl) throws IOException, URISyntaxException {
		for (Map.Entry<String, String> entry : readRemoteList(updaterUrl).entrySet()) {
			File downloaded = new File(downloadFolder, entry.getKey());
			File file = downloaded.isFile() ? downloaded : new File(updaterFolder, entry.getKey());
			if (!file.isFile() || !entry.getValue().equalsIgnoreCase(sha256(file))) {
				throw new IOException("The new updater lacks " + entry.getKey() + " or it differs from the list of " + updaterUrl);
			}
		}
	}

	/**
	 * Copies every downloaded file into targetFolder (keeping sub-folders), then empties the
	 * download folder. The third argument is not used.
	 */
	public static void applyUpdate(String targetFolder, String downloadFolder, Object unused) throws IOException {
		Path from = new File(downloadFolder).toPath();
		Path to = new File(targetFolder).toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(from)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			Path target = to.resolve(from.relativize(file).toString());
			Files.createDirectories(target.getParent());
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
		}
		if (!FileUtils.emptyDir(from.toFile(), false)) {
			throw new IOException("Cannot empty " + downloadFolder);
		}
	}

	public static ObservableObject<Updater.DownloadState> getDownloadState() {
		return downloadState;
	}

	public static void setDownloadState(Updater.DownloadState state) {
		downloadState.setValue(state);
	}

	/** The installer of the apps area, to be downloaded into downloadFolder. */
	public static Map<String, DownloadFile> prepareInstallerMap(String downloadFolder, String appsUrl, String prevBitVersion) throws IOException, URISyntaxException {
		String name = getInstallerName();
		if (name == null) {
			throw new IOException("This program is not installed by an installer");
		}
		Map<String, DownloadFile> map = new LinkedHashMap<>();
		map.put(name, downloadFile(appsUrl, name, readRemoteList(appsUrl).get(name), downloadFolder));
		return map;
	}

	/**
	 * The files of the remote list of remoteUrl that the local list of localFolder lacks or holds
	 * with another hash, each to be downloaded into the same path under downloadFolder; when there
	 * are any, also the remote list itself, so that the updated folder lists what it holds. Empty
	 * when there is nothing to download.
	 */
	public static Map<String, DownloadFile> prepareDownloadMap(String localFolder, String downloadFolder, String remoteUrl) throws IOException, URISyntaxException {
		Map<String, String> local = readLocalList(localFolder);
		Map<String, DownloadFile> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : readRemoteList(remoteUrl).entrySet()) {
			if (!entry.getValue().equals(local.get(entry.getKey()))) {
				map.put(entry.getKey(), downloadFile(remoteUrl, entry.getKey(), entry.getValue(), downloadFolder));
			}
		}
		if (!map.isEmpty()) {
			map.put(UPDATE_INFO, downloadFile(remoteUrl, UPDATE_INFO, null, downloadFolder));
		}
		return map;
	}

	/**
	 * Downloads the file, telling the notifier (may be null) the bytes received; with checkHash
	 * the file must have the expected hash. The destination is written only when all went well.
	 */
	public static void downloadFileFromURL2(DownloadFile file, DownloadProgressNotifier notifier, boolean checkHash) throws IOException {
		File destination = file.destination;
		Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
		File part = new File(destination.getPath() + ".part");
		MessageDigest digest = sha256Digest();
		try {
			try (InputStream in = client().getInputStream(new URL(file.strUrl), credentials());
					OutputStream out = Files.newOutputStream(part.toPath())) {
				byte[] buffer = new byte[8192];
				long received = 0;
				if (notifier != null) {
					notifier.notify(Math.max(file.contentLength, 0), 0);
				}
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					digest.update(buffer, 0, n);
					received += n;
					if (notifier != null) {
						notifier.notify(Math.max(file.contentLength, received), received);
					}
				}
			} catch (CapiException e) {
				throw new IOException(e.getMessage(), e);
			}
			String hash = HexFormat.of().formatHex(digest.digest());
			if (checkHash && file.hash != null && !file.hash.equalsIgnoreCase(hash)) {
				throw new IOException("The download of " + file.strUrl + " has hash " + hash + " instead of " + file.hash);
			}
			Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(part.toPath());
		}
	}

	// ------------------------------------------------------------------ helpers

	private static DownloadFile downloadFile(String remoteUrl, String path, String hash, String downloadFolder) throws IOException {
		File folder = new File(downloadFolder).getCanonicalFile();
		File destination = new File(folder, path);
		// A list entry must stay inside the download folder ("../x" or "/x" would not).
		if (!destination.getCanonicalPath().startsWith(folder.getPath() + File.separator)) {
			throw new IOException("Bad path in the list of " + remoteUrl + ": " + path);
		}
		URL url = fileUrl(remoteUrl, path);
		try {
			return new DownloadFile(url.toString(), destination, hash, client().getContentLengthLong(url, credentials()));
		} catch (CapiException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The entries (path to hash) of the update.info of a local folder; empty when it has none. */
	private static Map<String, String> readLocalList(String folder) throws IOException {
		File list = new File(folder, UPDATE_INFO);
		return list.isFile() ? parseList(Files.readString(list.toPath(), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
	}

	private static Map<String, String> readRemoteList(String url) throws IOException {
		return parseList(fetch(fileUrl(url, UPDATE_INFO)));
	}

	private static Map<String, String> parseList(String text) {
		Map<String, String> entries = new LinkedHashMap<>();
		for (String line : text.split("\\R")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				entries.put(line.substring(colon + 1).trim(), line.substring(0, colon).trim().toLowerCase());
			}
		}
		return entries;
	}

	/** The first line of version.info split at its first ':' (version, then the update kind if given). */
	private static String[] readVersionInfo(String appsUrl) throws IOException {
		for (String line : fetch(fileUrl(appsUrl, VERSION_INFO)).split("\\R")) {
			if (!line.isBlank()) {
				return line.trim().split(":", 2);
			}
		}
		throw new IOException("Empty " + VERSION_INFO + " in " + appsUrl);
	}

	/** Compares dotted versions part by part, as numbers where both parts are numbers. */
	private static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = (b == null ? "" : b.trim()).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String fetch(URL url) throws IOException {
		try (InputStream in = client().getInputStream(url, credentials())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (CapiException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static URL fileUrl(String base, String path) throws IOException {
		StringBuilder url = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
		for (String segment : path.split("/")) {
			url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return new URL(url.toString());
	}

	private static UrlClient client() {
		return new UrlClient(ClientProperties.getInstance().getNetworkConfig(), UpdateLogger.get());
	}

	private static URLCredentials credentials() {
		ClientProperties properties = ClientProperties.getInstance();
		return new URLCredentials(properties.get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""),
				properties.get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
	}

	private static String sha256(File file) throws IOException {
		return HexFormat.of().formatHex(sha256Digest().digest(Files.readAllBytes(file.toPath())));
	}

	private static MessageDigest sha256Digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
