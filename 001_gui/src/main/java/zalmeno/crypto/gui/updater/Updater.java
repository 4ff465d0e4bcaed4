/*
 * Checks remote sources for newer updater, installer or application files, downloads them into a
 * staging folder and starts an external updater program to apply them. Sources are kept as a list
 * of update areas (URL pairs). Every check uses the last area, and a downloaded update.conf can
 * append a new area that downloadUpdate then recurses into. canUpdate must run before
 * downloadUpdate, or canWrite stays false and the download branches skip downloading. applyUpdate
 * then picks the installer or standard launch from installerMode, and installer downloads
 * coordinate with a shutdown hook through UpdaterUtils' shared download state.
 */
package zalmeno.crypto.gui.updater;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.lock.LockableFile;
import zalmeno.desktop.observable.ObservableListener;

import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.arubapec.ca.logger.utils.UpdateLogger;
import it.arubapec.ca.update.conf.UpdateConf;
import it.arubapec.ca.utils.ApplicationUtils;
import it.arubapec.ca.utils.FileUtils;
import it.arubapec.ca.utils.LockApplication;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class Updater {
	
	private static final Logger log = UpdateLogger.get();
	/**
	 * The updater and download folders are first derived as siblings of this folder (../updater/
	 * and ../update). System properties can then override each of the three paths separately.
	 */
	private String appsPath; //string used when lunching lib updater or installer
	private String updaterPath; //path of lib_updater
	/**
	 * Staging folder for downloaded files. In installer mode prepareDownloadMap may move it to
	 * user.home/update, and downloadFileFromURL empties it after a final failed attempt.
	 */
	private String downloadPath;

	/**
	 * Passed unchanged to the external updater as --prevbit and to
	 * UpdaterUtils.prepareInstallerMap.
	 */
	private String prevBitVersion;
	
	/**
	 * Level returned by haveNewVersion(String), as decided by UpdaterUtils from the apps URL and
	 * the running version.
	 */
	public static enum Update {									 	
		NO, STANDARD, CRITICAL, FORCED								
	}
	
	/**
	 * Values of UpdaterUtils' shared download state. CAN_EXIT is the value that lets the installer
	 * shutdown hook finish waiting.
	 */
	public static enum DownloadState {
		NOT_INIT,
		DOWNLOADING,
		COMPLETE_OK,
		COMPLETE_KO,
		CAN_EXIT;
	}

	/**
	 * Makes prepareDownloadMap build the installer map and makes applyUpdate take the installer
	 * path. It starts true when UpdaterUtils reports an installer name, and each download branch
	 * rewrites it.
	 */
	private boolean installerMode = false;
	private boolean updaterMode = false;
	
	/**
	 * These three flags are set only by canUpdate. canWrite requires both folders to be writable.
	 */
	private boolean updaterWritable = false;
	private boolean appsWritable = false;
	private boolean canWrite = false;

	/**
	 * Set only on Windows by canUpdate. downloadInstallerUpdate downloads an installer only when
	 * one of these is true.
	 */
	private boolean adminGroup = false;
	private boolean appInUserHome = false;

	/**
	 * Set by downloadUpdateConf when a changed update.conf was downloaded; addUpdateAreaFromConf
	 * reads it and then deletes it.
	 */
	private File updateConfFile = null;

	/**
	 * Starts with the constructor's area and only grows. The last element is the active source,
	 * and downloadInstallerUpdate also looks at the second to last.
	 */
	private ArrayList<UpdateArea> updateAreas = new ArrayList<>();
	/**
	 * Area chosen for the next downloadFiles call. prepareDownloadMap reads its URLs, so it must
	 * be set before each download.
	 */
	private UpdateArea updateArea = null;

	/**
	 * Counts downloadUpdate calls, recursive ones included, to stop the update.conf recursion.
	 */
	public int updateAreaJump = 0;
	
	/**
	 * Lines of disabled.info in the apps folder, passed to the apps version check. It stays null
	 * when the file is absent or unreadable.
	 */
	private List<String> disabledLines;
	
	/**
	 * Results of the latest version check. getUpdaterConf reads them to choose its argument list.
	 */
	private boolean haveNewUpdater = false;
	private boolean haveNewInstaller = false;
	private boolean haveNewApps = false;

	/**
	 * Lock released by the installer shutdown hook before it waits for the download. A null value
	 * skips the release.
	 */
	private String lockPath;
	
	public Updater(String prevBitVersion, String appsUrl, String updaterUrl, String appsPath, String lockPath) {
		this.prevBitVersion = prevBitVersion;
	
		updateAreas.add(new UpdateArea(appsUrl, updaterUrl));
		
		this.appsPath = appsPath;
		// The trailing separator matters because applyStandardUpdate appends "updater.exe" or
		// "updater.sh" directly to this path.
		this.updaterPath = this.appsPath + File.separator + ".." + File.separator + "updater" + File.separator; //./updater/
																												
		this.downloadPath = this.appsPath + File.separator + ".." + File.separator + "update"; //./update/	

		this.lockPath = lockPath;

		// An override is used only when it is longer than three characters, and a separator is
		// appended if missing. For example "C:\" is ignored, while "D:\apps" becomes "D:\apps\".
		// The updater and download paths above were already derived from the original appsPath.
		String customAppsFolder = System.getProperty("updater.customAppsFolder");
		if (customAppsFolder != null && !customAppsFolder.isEmpty() && customAppsFolder.length() > 3) {
			if (!customAppsFolder.endsWith(File.separator))
				customAppsFolder += File.separator;

			this.appsPath = customAppsFolder;
		}

		String customUpdaterFolder = System.getProperty("updater.customUpdaterFolder");
		if (customUpdaterFolder != null && !customUpdaterFolder.isEmpty() && customUpdaterFolder.length() > 3) {
			if (!customUpdaterFolder.endsWith(File.separator))
				customUpdaterFolder += File.separator;
			this.updaterPath = customUpdaterFolder;
		}

		File downloadFolder;
		String customDownloadFolder = System.getProperty("updater.customDownloadFolder");
		if (customDownloadFolder != null && !customDownloadFolder.isEmpty() && customDownloadFolder.length() > 3) {
			if (!customDownloadFolder.endsWith(File.separator))
				customDownloadFolder += File.separator;
			// The custom download folder always ends in update/: "/tmp/x" becomes
			// "/tmp/x/update/". mkdir creates only that last level, so the parent must already
			// exist.
			if (!customDownloadFolder.endsWith("update" + File.separator))
				customDownloadFolder += "update" + File.separator;
			downloadFolder = new File(customDownloadFolder);
			if (!downloadFolder.exists())
				downloadFolder.mkdir();
			this.downloadPath = customDownloadFolder;
		}

		// Read after the apps override, so disabled.info comes from the overridden apps folder
		// when one is set.
		File fileDisabled = new File(this.appsPath + "/disabled.info");
		if (fileDisabled.exists()) {
			try {
				this.disabledLines = Files.readAllLines(fileDisabled.toPath());
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		if (UpdaterUtils.getInstallerName() != null)
			installerMode = true;
	}
	
	/**
	 * Runs the updater, installer and apps checks against the last area and stores their flags.
	 * UpdaterUtils is asked for the update level only when at least one check found something;
	 * otherwise the result is NO.
	 */
	public Update haveNewVersion(String currentSwVersion) throws IOException, URISyntaxException {
		Update result = Update.NO;
		
		haveNewUpdater = UpdaterUtils.haveNewVersion(this.updaterPath, this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl(), null);
		
		haveNewInstaller = UpdaterUtils.haveNewInstallerVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl());
		
		haveNewApps = UpdaterUtils.haveNewVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl(), this.disabledLines);
		
		if(haveNewUpdater || haveNewInstaller || haveNewApps) {
			result = UpdaterUtils.haveNewVersion(this.updateAreas.get(updateAreas.size()-1).getAppsUrl(), currentSwVersion);
		}
	
		return result;
	}
	
	
	/**
	 * Same three checks and flag updates as the overload above, reduced to whether any of them
	 * found a change.
	 */
	public boolean haveNewVersion() throws IOException, URISyntaxException {
		
		haveNewUpdater = UpdaterUtils.haveNewVersion(this.updaterPath, this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl(), null);
		
		haveNewInstaller = UpdaterUtils.haveNewInstallerVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl());
		
		haveNewApps = UpdaterUtils.haveNewVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl(), this.disabledLines);
		
		if(haveNewUpdater || haveNewInstaller || haveNewApps)
			return true;
		return false;
	}
	
	public String getStableVersion() throws IOException, URISyntaxException {
		return UpdaterUtils.getStableVersion(this.updateAreas.get(updateAreas.size()-1).getAppsUrl());
	}

	/**
	 * Handles updater files first, then either an installer or an apps update, for the last area.
	 * The counter is raised before the test, so calls one to nine proceed and the tenth returns
	 * false after logging the limit. The apps branch can recurse into a newly added area.
	 */
	public boolean downloadUpdate(ProgressIndicator totalProgressIndicator,
			ProgressIndicator fileProgressIndicator, AlertViewer viewer)
			throws HeadlessException, IOException, URISyntaxException {
		
		updateAreaJump++;
		if (updateAreaJump < 10) {
			haveNewUpdater = UpdaterUtils.haveNewVersion(this.updaterPath, this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl(), null);
			haveNewInstaller = UpdaterUtils.haveNewInstallerVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl());
			haveNewApps = UpdaterUtils.haveNewVersion(this.appsPath, this.updateAreas.get(updateAreas.size()-1).getAppsUrl(), this.disabledLines);
			
			if(haveNewUpdater) {
				boolean ok;
				log.info("Perform updater update");
				// With write access the updater files are downloaded from the last area in updater
				// mode. Without it the user is only told that administrator rights are needed.
				if (canWrite) {
					updateArea = this.updateAreas.get(updateAreas.size()-1);
					log.info("Updater update from " + updateArea.getUpdaterUrl());
					log.info("Updater has new version and canwrite");
					log.info("Update the updater");
					updaterMode = true;
					installerMode = false;
					ok = downloadFiles(totalProgressIndicator, fileProgressIndicator, viewer, true);
				} else {
					if (!updaterWritable)
						log.warn(">>> " + updaterPath + " is NOT writable");
					if (!appsWritable)
						log.warn(">>> " + appsPath + " is NOT writable");

					// The notice is suppressed only when this property equals "onlyadmin".
					String alertType = System.getProperty("it.arubapec.arubasig.updateallert");
					if (alertType == null || !alertType.equals("onlyadmin")) {
						if (viewer != null)
							viewer.showMessage("Aggiornamenti",
									"Sono stati trovati aggiornamenti del software:<br>"
									+ "per poterli scaricare e necessario riavviare il software<br>con privilegi di amministratore",
									CGAlert.AlertType.INFORMATION);
					}
					// Counted as success so that processing continues to the image step and to the
					// installer and apps checks below.
					ok = true;
				}	
				if(!ok) {
					log.error("Errore download aggiornamenti updater");
					return false;
				}
				log.info("Update the updater");
				// prepareImage and applyUpdate install the staged updater files from downloadPath
				// into updaterPath. A failure is shown and logged but does not stop the checks
				// that follow.
				try {
					UpdaterUtils.prepareImage(this.updaterPath, this.downloadPath, this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl());
					UpdaterUtils.applyUpdate(this.updaterPath, this.downloadPath, null);
				} catch (Exception ex) {
					if (viewer != null)
						viewer.showMessage("Errore", "Errore durante l'aggiornamento<br>"+ex.getMessage(), CGAlert.AlertType.INFORMATION);
					log.error("Errore aggiornamento" + ex.getMessage());
				}
			}
			
			// An installer update takes precedence over an apps update. Marking the area INSTALLER
			// also keeps the apps branch from running for this area on later recursive passes.
			if(haveNewInstaller) {
				this.updateAreas.get(updateAreas.size()-1).setType(UpdateArea.Type.INSTALLER);
				return downloadInstallerUpdate(totalProgressIndicator, fileProgressIndicator, viewer);
			}
			else if(haveNewApps && this.updateAreas.get(updateAreas.size()-1).getType() != UpdateArea.Type.INSTALLER){
				this.updateAreas.get(updateAreas.size()-1).setType(UpdateArea.Type.STANDARD);
				// A fresh update.conf that points to a reachable server adds a new area, and the
				// check is then repeated against it; its result is the result of this call.
				if(downloadUpdateConf(viewer))
					if(addUpdateAreaFromConf())
						return downloadUpdate(totalProgressIndicator, fileProgressIndicator, viewer);
				
				// Falls back to the general download when no reachable new area was added from
				// update.conf.
				if(this.updateAreas.get(updateAreas.size()-1).getType() == UpdateArea.Type.STANDARD) {
					return downloadGeneralUpdate(totalProgressIndicator, fileProgressIndicator, viewer);
					
				}
				
			}
		} else {
			log.info("Max loop reached");
		}
		// Reached when nothing new was found, when only the updater was updated, or when the call
		// limit was hit.
		return false;
	}
	
	/**
	 * Logs the current parameters, then computes the writability flags and, on Windows, the
	 * admin-group and user-home flags. It returns true on Windows, Linux and macOS, and false on
	 * any other platform.
	 */
	public boolean canUpdate() {
		log.info("- - - - - - - - performMultiUpdate");
		
		if (this.prevBitVersion == null || this.prevBitVersion.isEmpty()) {
			log.warn("prevBitVersion nullo o vuoto!");
		}
		
		if (this.updateAreas.get(updateAreas.size()-1).getAppsUrl() == null ||this.updateAreas.get(updateAreas.size()-1).getAppsUrl().isEmpty()) {
			log.warn("appsUrl nullo o vuoto!");
		}
		
		if (this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl() == null ||this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl().isEmpty()) {
			log.warn("updaterUrl nullo o vuoto!");
		}
		
		if (this.appsPath == null ||this.appsPath.isEmpty()) {
			log.warn("appsPath nullo o vuoto!");
		}
		
		log.info("Stato Parametri:");
		
		log.info("prevBitVersion: " + this.prevBitVersion);
		
		log.info("appsUrl: " + this.updateAreas.get(updateAreas.size()-1).getAppsUrl());
		
		log.info("updaterUrl: " + this.updateAreas.get(updateAreas.size()-1).getUpdaterUrl());
		
		log.info("appsPath: " + this.appsPath);
		
		log.info("updaterPath: " + this.updaterPath);
		
		log.info("downloadPath: " + this.downloadPath);
		
		log.info("- - - - - - - - ");

		// Writability is checked on both the updater folder and the apps folder, and canWrite
		// needs both.
		updaterWritable = FileUtils.isWritablePath(new File(this.updaterPath));
		appsWritable = FileUtils.isWritablePath(new File(this.appsPath));
		
		canWrite = updaterWritable && appsWritable;
		
		adminGroup = false;
		appInUserHome = false;
		if (Platform.isWindows()) {
			// getGroups uses Windows APIs, so this runs only on Windows. adminGroup becomes true
			// when any group SID of the current user equals this fixed SID.
			for (String groupSid : getGroups()) {
				if (groupSid.equals("S-1-5-32-544")) {
					adminGroup = true;
					break;
				}
			}
			
			String appPath = ApplicationUtils.getAppPath();
			appPath = appPath.replace("/", "");
			if (appPath.startsWith(System.getProperty("user.home").replace(File.separator, ""))) {
				appInUserHome = true;
			}
		}
			
		if (Platform.isWindows()|| Platform.isLinux() ||Platform.isMac())
			return true;
		return false;
	}
	
	/**
	 * installerMode reflects the last download branch taken, or the constructor value if no
	 * download has run.
	 */
	public boolean applyUpdate(AlertViewer viewer) {
		if (installerMode)
			return applyInstallerUpdate(viewer);

		return applyStandardUpdate(viewer);
	}

	/**
	 * Starts updater.exe on Windows, or updater.sh through sh elsewhere, from the updater folder.
	 * It passes the apps folder, caller name, prevbit, log settings, download folder and this
	 * process id. It returns true once the program is launched, and false if the file is missing
	 * or an error occurs.
	 */
	public boolean applyStandardUpdate(AlertViewer viewer) {
		
		log.info("Update the software");
		try {
			File updater;
			if(Platform.isWindows()) {
				updater = new File(this.updaterPath+"updater.exe");
			}
			else {
				updater = new File(this.updaterPath+"updater.sh");
			}
			
			log.info("Updater: " + updater.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
			log.info("Canonical path to Apps folder: \"" + new File(this.appsPath).getCanonicalPath() + "\"");
			
			log.info("Caller name: " + UpdateConf.getUpdateCallerName());
			
			log.info("bitversion: " + this.prevBitVersion);
			log.info("Log dir path: " + UpdateConf.getLogDirPath());
			log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());
			log.info("Canonical path to download folder: " + (new File(this.downloadPath).getCanonicalPath()));

			if(updater.exists()) {
				if(Platform.isWindows()) {

					// The process id comes from Kernel32 here and from the C library's getpid on
					// other systems.
					int pid = Kernel32.INSTANCE.GetCurrentProcessId();
					log.info("pid: " + pid);

					// On Windows all arguments go as one string, so each value is quoted by hand.
					// Canonical paths are used so the external program gets resolved folders.
					String procParams =
							"--appfolder \"" + new File(this.appsPath).getCanonicalPath() + "\" " +
							" --appname \"" + UpdateConf.getUpdateCallerName() + "\" " +
							" --prevbit \"" + this.prevBitVersion + "\" " +
							" --logdir \"" + UpdateConf.getLogDirPath() + "\" " +
							" --logname \"" + UpdateConf.getLogNamePrefix() + "\" " +
							" --download \"" + (new File(this.downloadPath).getCanonicalPath()) + "\" " +
							" --pid \"" + pid + "\"";

					log.info("proc params: " + procParams);

					ApplicationUtils.launch(updater.getCanonicalPath(), procParams, true);
					return true;
				} else {

					int pid = CLibrary.INSTANCE.getpid();
					log.info("pid: " + pid);

					// Elsewhere each value is a separate array element for exec, so no quoting is
					// needed.
					String[] list = {
							"sh",
							updater.getCanonicalPath(),
							"--appfolder", new File(this.appsPath).getCanonicalPath(),
							"--appname", UpdateConf.getUpdateCallerName(),
							"--prevbit", this.prevBitVersion,
							"--logdir", UpdateConf.getLogDirPath(),
							"--logname", UpdateConf.getLogNamePrefix(),
							"--download", new File(this.downloadPath).getCanonicalPath(),
							"--pid", String.valueOf(pid)
					};

					// The joined string is built only for the log line below.
					String s = "";
					for (String l: list) {
						s += " " + l;
					}
					
					log.info("UPDATER: " + s);
					Process process = Runtime.getRuntime().exec(list);
					// Waits at most one second and ignores the result, so true is returned whether
					// the script is still running or has already exited.
					process.waitFor(1, TimeUnit.SECONDS);
					return true;
				}
			} else {
				log.info("ERRORE: " + updater.getCanonicalPath() + " non trovata!");
			}
		} catch (Throwable e) {
			if (viewer != null)
				viewer.showMessage("Errore", "Errore durante l'aggiornamento<br>"+e.getMessage(), CGAlert.AlertType.ERROR);
			log.error("Errore aggiornamento: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Supported only on Windows. It starts updater.exe with the caller name, the installer file in
	 * the download folder and the log settings, and returns false on other systems or when
	 * updater.exe is missing.
	 */
	public boolean applyInstallerUpdate(AlertViewer viewer) {
		log.info("Update from installer");
		
		try {
			if(Platform.isWindows()) {

				File updater = new File(this.updaterPath+"updater.exe");
				log.info("Updater: " + updater.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
				log.info("Caller name: " + UpdateConf.getUpdateCallerName());
				log.info("installer path: " + (new File(this.downloadPath).getCanonicalPath()) + UpdaterUtils.getInstallerName());
				log.info("Log dir path: " + UpdateConf.getLogDirPath());
				log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());

				log.info("Launch: " + updater.getCanonicalPath()+" --appname \""+UpdateConf.getUpdateCallerName()+"\" --installer "
							+ "\""+(new File(this.downloadPath).getCanonicalPath())+File.separator+""+UpdaterUtils.getInstallerName() +"\""
							+ " --logdir \"" + UpdateConf.getLogDirPath() + "\" --logname \"" + UpdateConf.getLogNamePrefix() +"\"");
				
				if(updater.exists()) {
					ApplicationUtils.launch(updater.getCanonicalPath(), "--appname \""+UpdateConf.getUpdateCallerName()+"\" --installer "
							+ "\""+(new File(this.downloadPath).getCanonicalPath())+File.separator+""+UpdaterUtils.getInstallerName()+"\""
							+ " --logdir \"" + UpdateConf.getLogDirPath() + "\" --logname \"" + UpdateConf.getLogNamePrefix() + "\"",
							true);
					
					return true;
				}
				else {
					log.info("ERRORE: " + updater.getCanonicalPath()+ " non trovata!");
				}
			}
			else {
				log.info("ERRORE: Il sistema operativo non \u00e8 Windows");
			}
		} catch (Exception ex) {
			if (viewer != null)
				viewer.showMessage("Errore", "Errore durante l'aggiornamento<br>"+ex.getMessage(), CGAlert.AlertType.ERROR);
			log.error("Errore aggiornamento" + ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Lines containing "apps" set the apps URL, and other lines containing "updater" set the
	 * updater URL; the last match of each wins. The new area is added only if appsUrl/update.info
	 * downloads to non-null data. The finally block deletes the conf file, so each downloaded conf
	 * is used once.
	 */
	private boolean addUpdateAreaFromConf(){	
		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(updateConfFile))) {
				String updaterUrl = null;
				String appsUrl = null;
				String line;
				
				while((line = reader.readLine()) != null) 
				{	
					if(line.contains("apps"))
					{
						appsUrl = line;
					}
					else if(line.contains("updater"))
					{
						updaterUrl = line;
					}
				}
				
				URL urlTest;
				
				log.info("Test new UpdateArea " + appsUrl);
				
				// If no apps line was found, the text "null/update.info" has no protocol, and the
				// resulting exception leads to a false return.
				urlTest = new URL(appsUrl + "/update.info");
				
				UrlClient updateClient = new UrlClient(ClientProperties.getInstance().getNetworkConfig());
				// Empty strings stand in for the basic-auth user and password when those
				// properties are not set.
				URLCredentials credentials = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), 
						ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
				RequestData requestData = new RequestData();
				
				byte[] updaterIF = updateClient.downloadUrl(urlTest.toURI().toASCIIString(), requestData, credentials).getData();
				
				if(updaterIF != null)
				{
					log.info("Add new UpdateArea " + appsUrl);
					this.updateAreas.add(new UpdateArea(appsUrl, updaterUrl));
					return true;
				}
				else
					log.info("New UpdateArea " + appsUrl + " not reachable");
				
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			updateConfFile.delete();
		}
		return false;
	}
	
	
	/**
	 * Compares the update.conf hash in the local update.info with the one listed remotely. If they
	 * differ, it downloads the remote update.conf into newUpdate.conf and records it in
	 * updateConfFile, returning true only in that case.
	 */
	private boolean downloadUpdateConf(AlertViewer viewer) throws IOException {
		boolean result = false;
		
		URL url = new URL(this.updateAreas.get(updateAreas.size()-1).getAppsUrl() + "/update.conf");
		
		File updateInfo = new File(appsPath + "/update.info");
		File updateConf = new File(appsPath + "/newUpdate.conf");
		// The target file is recreated empty on every call, so an earlier copy never survives.
		Files.deleteIfExists(updateConf.toPath());
		Files.createFile(updateConf.toPath());
		
		BufferedReader bufferedReader = new BufferedReader(new FileReader(updateInfo));
		String line;
		String[] keys;
		String lastHASH = "";
		boolean updateConfListed = false;
		
		// Local update.info lines have the form HASH:file id. The loop stops after the first line
		// naming update.conf, leaving that line's hash in lastHASH.
		while( ((line = bufferedReader.readLine()) != null) && updateConfListed == false) {
			keys = line.split(":"); //keys[0] = HASH | keys[1] = File id
			lastHASH = keys[0];
			line = keys[1];
			if (line.toLowerCase().contains("update.conf")) {
				updateConfListed = true;
			}
		}
		bufferedReader.close();
		
		// The remote listing is consulted only when the local listing names update.conf.
		if(updateConfListed) {
			URL urlTest = new URL(this.updateAreas.get(updateAreas.size()-1).getAppsUrl() + "/update.info");
			UrlClient updateClient = new UrlClient(ClientProperties.getInstance().getNetworkConfig(), log);
			URLCredentials credentials = new URLCredentials(ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_USER, ""), 
					ClientProperties.getInstance().get(ServerProperties.UPDATER_BASIC_AUTH_PSW, ""), null, null);
			UpdaterUtils.DownloadFile downloadFile = null;
			try (InputStream is = updateClient.getInputStream(urlTest, credentials)) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					
					String fileLine = br.readLine();
					// Remote lines without a colon are skipped.
					while (fileLine != null && !fileLine.equals("")) { // stop at end of stream or at the first empty line
						try {
							String [] k;
							if(fileLine.contains(":")) {
								k = fileLine.split(":"); //k[0] = HASH | k[1] = File id
								fileLine = k[1];
								// A download is prepared only when the remote hash differs from
								// the local one, so an unchanged update.conf yields false.
								if (fileLine.toLowerCase().contains("update.conf") && !k[0].equals(lastHASH)) {
									downloadFile = new UpdaterUtils.DownloadFile(url.toString(), updateConf, k[0], updateClient.getContentLengthLong(url, credentials));
								}	
							}
						} catch (Throwable t) {
							br.readLine();
							throw t;
						}
						if (downloadFile != null) {
							br.readLine();
							break;
						}
						fileLine = br.readLine();
					}
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				return false;
			}
		
			// The file is downloaded with a hash check and without a progress notifier.
			if(downloadFile != null && downloadFileFromURL(downloadFile, null, viewer, true))
			{
				log.info("Found new update.conf");
				
				result = true;
				updateConfFile = updateConf;
			}
			
		}
		
		return result;

	}
		
	public static enum UpdateResult {
		UPD_DONE, UPD_ERROR, UPD_SILENTERROR, UPD_NONE, UPD_CANCELED
	}
	
	
	/**
	 * With write access, it registers a shutdown hook and then downloads in one of two ways:
	 * standard files from the previous area when that area is STANDARD, or the installer from the
	 * last area for admins or user-home installs. On success it writes an applyUpdate marker. In
	 * every other case it shows the privilege notice and returns true.
	 */
	private boolean downloadInstallerUpdate(ProgressIndicator totalProgressIndicator, ProgressIndicator fileProgressIndicator, final AlertViewer viewer) {
		
		log.info("Download installer update");
		boolean installerOK = false;
		if (canWrite) {

			// On exit, the hook does nothing if the applyUpdate marker exists or no download has
			// started. Otherwise it releases the application lock, holds the installer_downloading
			// lock file, and blocks until the download state becomes CAN_EXIT.
			Thread regShutdownHook = new Thread(() -> {
				try {
					File applyFile = new File(downloadPath + File.separator + "applyUpdate");
					if (applyFile.exists())
						return;

					if (UpdaterUtils.getDownloadState().getValue().equals(DownloadState.NOT_INIT))
						return;

					if (lockPath != null)
						LockApplication.releaseLock(lockPath);
					
					final Semaphore semaphore = new Semaphore(0);
					LockableFile lfdownloading = new LockableFile(new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER) + File.separator + "installer_downloading"));
					lfdownloading.lock();
					
					ObservableListener<DownloadState> dsDownload = new ObservableListener<DownloadState>() {
						@Override
						protected final void run(DownloadState newState) {
							if (newState.equals(DownloadState.CAN_EXIT))
								semaphore.release();
						}
					};

					UpdaterUtils.getDownloadState().addListener(dsDownload);

					// The state is checked after the listener is added. A CAN_EXIT set earlier is
					// caught here, and one set later releases the semaphore, so the hook cannot
					// wait forever on a missed change.
					if (UpdaterUtils.getDownloadState().getValue().equals(DownloadState.CAN_EXIT)) {
						lfdownloading.release();
					} else {
						semaphore.acquire();
						lfdownloading.release();
					}
				} catch (InterruptedException ex) {
					log.error(ex.getMessage(), ex);
				}
			});
			// A new hook is registered on each call of this method.
			Runtime.getRuntime().addShutdownHook(regShutdownHook);
			
			// A STANDARD previous area means this installer area was added from update.conf. The
			// files are then fetched in apps mode from the previous area.
			if(this.updateAreas.size() > 1 &&  this.updateAreas.get(updateAreas.size()-2).getType() == UpdateArea.Type.STANDARD) {
				updateArea = this.updateAreas.get(updateAreas.size()-2);
				log.info("Standard update from " + updateArea.getAppsUrl());
				
				log.info("Software has new version and canwrite");
				log.info("Make an update of the software");
				installerMode = false;
				updaterMode = false; 
				try {
					installerOK = downloadFiles(totalProgressIndicator, fileProgressIndicator, viewer, true);
	
					if (installerOK) {
						File applyOK = new File(downloadPath+File.separator+"applyUpdate");
						try {
							applyOK.createNewFile();
							try (BufferedWriter writer = new BufferedWriter(new FileWriter(applyOK))) {
								// The marker holds "1" on the first line and the installer name on
								// the second.
								writer.write("1");
								writer.newLine();
								writer.write(UpdaterUtils.getInstallerName());
							}
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
						// CAN_EXIT is set on both success and failure so that a waiting shutdown
						// hook can finish.
						UpdaterUtils.setDownloadState(DownloadState.CAN_EXIT);
						log.info("download state:" + DownloadState.CAN_EXIT);
						return true;
					}
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
				UpdaterUtils.setDownloadState(DownloadState.CAN_EXIT);
				log.info("download state:" + DownloadState.CAN_EXIT);
				return false;
			}
			else if (adminGroup || appInUserHome) {
				updateArea = this.updateAreas.get(updateAreas.size()-1);
				log.info("Installer update from " + updateArea.getAppsUrl());
				
				log.info("Software has new version and canwrite");
				log.info("Make an update of the software");
				// installerMode makes prepareDownloadMap build the installer map and can move
				// downloadPath to user.home/update.
				installerMode = true;
				updaterMode = false; 
				try {
					installerOK = downloadFiles(totalProgressIndicator, fileProgressIndicator, viewer, true);
	
					if (installerOK) {
						File applyOK = new File(downloadPath+File.separator+"applyUpdate");
						try {
							applyOK.createNewFile();
							try (BufferedWriter writer = new BufferedWriter(new FileWriter(applyOK))) {
								writer.write("1");
								writer.newLine();
								writer.write(UpdaterUtils.getInstallerName());
							}
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
						UpdaterUtils.setDownloadState(DownloadState.CAN_EXIT);
						log.info("download state:" + DownloadState.CAN_EXIT);
						return true;
					}
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
				UpdaterUtils.setDownloadState(DownloadState.CAN_EXIT);
				log.info("download state:" + DownloadState.CAN_EXIT);
				return false;
			}
		}
		
		String alertType = System.getProperty("it.arubapec.arubasig.updateallert");
		if (alertType == null || !alertType.equals("onlyadmin")) {
			if (viewer != null)
				viewer.showMessage("Aggiornamenti",
						"Sono stati trovati aggiornamenti del software:<br>"
						+ "per poterli scaricare e necessario riavviare il software<br>con privilegi di amministratore",
						CGAlert.AlertType.INFORMATION);
		}
		// Returns true even though nothing was downloaded here.
		return true;
	}
	
	/**
	 * Downloads the apps files of the last area in standard mode, and on success writes an
	 * applyUpdate marker holding a single zero byte, unlike the installer marker. Without write
	 * access it shows the privilege notice and returns false.
	 */
	private boolean downloadGeneralUpdate(ProgressIndicator totalProgressIndicator, ProgressIndicator fileProgressIndicator, AlertViewer viewer) {
		
		log.info("Download general update");
		boolean downloadOK = false;
		if (canWrite) {
			updateArea = this.updateAreas.get(updateAreas.size()-1);
			log.info("standard update from " + updateArea.getAppsUrl());
			
			log.info("Software has new version and canwrite");
			log.info("Make an update of the software");
			installerMode = false;
			updaterMode = false; 

			downloadOK = downloadFiles(totalProgressIndicator, fileProgressIndicator, viewer, true);

			if (downloadOK) {
				File applyOK = new File(downloadPath+File.separator+"applyUpdate");
				try {
					applyOK.createNewFile();
					try (FileOutputStream outputStream = new FileOutputStream(applyOK)) {
						outputStream.write(0);
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				return true;
			}
			return false;
		}
			
		String alertType = System.getProperty("it.arubapec.arubasig.updateallert");
		if (alertType == null || !alertType.equals("onlyadmin")) {
			if (viewer != null)
				viewer.showMessage("Aggiornamenti",
						"Sono stati trovati aggiornamenti del software:<br>"
						+ "per poterli scaricare e necessario riavviare il software<br>con privilegi di amministratore",
						CGAlert.AlertType.INFORMATION);
		}
		return false;
	}
	
	/**
	 * Uses the mode flags and updateArea set by the caller to build the file map, then downloads
	 * the files in map order. It stops at the first failure: with three files and a failing
	 * second, the total indicator stops at 2 and the third file is never tried.
	 */
	private boolean downloadFiles(ProgressIndicator totalProgressIndicator, ProgressIndicator fileProgressIndicator, AlertViewer viewer, boolean checkHash) {
		boolean result = false;

		Map<String, UpdaterUtils.DownloadFile> downloadMap = prepareDownloadMap(viewer);
		log.info("Download Map preparata: " + (downloadMap != null));
		// A map that could not be prepared (null) is a failed download; an empty map counts as success.
		if(downloadMap == null) {
			result = false;
		}
		else if(downloadMap.isEmpty()) {
			log.info("Download Map vuota");
			result =  true;
		}
		else {
			log.info("Download Map piena");
			result = true;
			int i = 0;
			if(totalProgressIndicator != null) {
				// The total indicator counts files, not bytes.
				totalProgressIndicator.setMaximum(downloadMap.size());
				totalProgressIndicator.setMinimum(0);
			}
			ProgressIndicatorNotifier prn = null;
			for (UpdaterUtils.DownloadFile downloadFile : downloadMap.values()) {
				i++;
				log.info("Download: " + downloadFile.getStrUrl());
				log.info("Download file " + i + "/" + downloadMap.values().size());
				if(totalProgressIndicator != null) {
					totalProgressIndicator.setValue(i);
				}
				
				// A new notifier is made for each file. When no file indicator is given, the
				// notifier stays null and downloads report no progress.
				if(fileProgressIndicator != null)
					prn = new ProgressIndicatorNotifier(fileProgressIndicator);

				boolean downloadOK = downloadFileFromURL(downloadFile, prn, viewer, checkHash);
				
				if (!downloadOK) {
					result = false;
					break;
				}
			}
			log.info("Download Map processata");
		}

		return result;
	}
	
	
	
	/**
	 * Uses Windows account APIs, so it is meant only for Windows. It returns the SID strings of
	 * the current user's groups.
	 */
	public static ArrayList<String> getGroups(){
		ArrayList<String> groupsList = new ArrayList<String>();
        for (Advapi32Util.Account group : Advapi32Util.getCurrentUserGroups()) {
            groupsList.add(group.sidString);
        }
        return groupsList;
    }
	
	/**
	 * Forwards per-file byte progress to an indicator, narrowing both values to int.
	 */
	private final class ProgressIndicatorNotifier implements DownloadProgressNotifier {

		private final ProgressIndicator indicator;

		public ProgressIndicatorNotifier(ProgressIndicator indicator) {
			this.indicator = indicator;
			this.indicator.setMinimum(0);
		}

		@Override
		public final void notify(long max, long val) {
			this.indicator.setMaximum((int) max);
			this.indicator.setValue((int) val);
		}
	}
	
	/**
	 * Builds the installer map in installer mode, the updater-folder map in updater mode, and the
	 * apps map otherwise. It returns null when preparation throws, which downloadFiles treats as a
	 * failed download.
	 */
	public Map<String, UpdaterUtils.DownloadFile> prepareDownloadMap(AlertViewer viewer){
		Map<String, UpdaterUtils.DownloadFile> map = null;
		try {
			
			if (installerMode) {
				String customDownloadFolder = System.getProperty("updater.customDownloadFolder");
				
				// Without a valid custom folder, installer downloads go to user.home/update. That
				// also changes where applyUpdate and getUpdaterConf later look.
				if (!(customDownloadFolder != null && !customDownloadFolder.isEmpty() && customDownloadFolder.length() > 3))
					this.downloadPath = System.getProperty("user.home") + File.separator + "update";
				
				if (!new File(this.downloadPath).exists())
					new File(this.downloadPath).mkdirs();
				
				map = UpdaterUtils.prepareInstallerMap(this.downloadPath, this.updateArea.getAppsUrl(), this.prevBitVersion);
			} else if(updaterMode)
				map = UpdaterUtils.prepareDownloadMap(this.updaterPath, this.downloadPath, this.updateArea.getUpdaterUrl());
			else
				map = UpdaterUtils.prepareDownloadMap(this.appsPath, this.downloadPath, this.updateArea.getAppsUrl());
		} catch (Exception ex) {
			log.error("Errore aggiornamento metodo prepareDownloadMap()" + ex.getMessage());
			if (viewer != null)
				viewer.showMessage("Errore", "Errore durante l'aggiornamento", CGAlert.AlertType.ERROR);
		}
		return map;
	}
	
	/**
	 * Retries only on IOException, up to three attempts. Two failures followed by a success return
	 * true. Three failures show an error, empty the download folder and return false. Other
	 * exceptions are not caught here.
	 */
	public boolean downloadFileFromURL(UpdaterUtils.DownloadFile downloadFile, DownloadProgressNotifier notifier, AlertViewer viewer, boolean checkHash){
		boolean result = true;
		int nAtt = 0;
		int maxAtt = 3;
		while(nAtt < maxAtt) {		
			try {
				nAtt++;
				UpdaterUtils.downloadFileFromURL2(downloadFile, notifier, checkHash);
			} catch (IOException ex) {
				log.error("Errore aggiornamento metodo downloadFileFromURL2: " + ex.getMessage());
				if (nAtt < maxAtt)
					continue;
				if (viewer != null)
					viewer.showMessage("Errore", "Errore durante l'aggiornamento", CGAlert.AlertType.ERROR);
				log.info("Eliminazione della cartella " + this.downloadPath);
				if(!FileUtils.emptyDir(new File(this.downloadPath), false)) {
					log.error("Errore nell'eliminazione della cartella update di download!");
				}
				result = false;
			}
			// Reached after a success or after the final failed attempt, so the loop ends.
			break;
		}
		return result;
	}
	
	/**
	 * JNA binding to the C library's getpid. The library loads when the interface is first used,
	 * which only the non-Windows launch path does.
	 */
	private interface CLibrary extends Library {
		CLibrary INSTANCE = Native.loadLibrary("c", CLibrary.class);
		int getpid();
	}
	
	/**
	 * Builds the external updater's arguments from the flags of the last check. The installer list
	 * takes precedence. The apps list matches applyStandardUpdate's arguments but without --pid,
	 * and null is returned when neither flag is set.
	 */
	public List<String> getUpdaterConf() throws IOException {
		List<String> liste = null;
		
		if(this.haveNewInstaller) {
			liste = new ArrayList<String>();
			liste.add("--appname \"" + UpdateConf.getUpdateCallerName() + "\"");
			liste.add("--installer \"" + (new File(this.downloadPath).getCanonicalPath()) + File.separator + UpdaterUtils.getInstallerName() + "\"");
			liste.add("--logdir \"" + UpdateConf.getLogDirPath() + "\"");
			liste.add("--logname \"" + UpdateConf.getLogNamePrefix() + "\"");
			return liste;
		}
		else if(this.haveNewApps) {
			liste = new ArrayList<String>();
			liste.add("--appfolder \"" + new File(this.appsPath).getCanonicalPath() + "\" ");
			liste.add("--appname \"" + UpdateConf.getUpdateCallerName() + "\" ");
			liste.add("--prevbit \"" + this.prevBitVersion + "\" ");
			liste.add("--logdir \"" + UpdateConf.getLogDirPath() + "\" ");
			liste.add("--logname \"" + UpdateConf.getLogNamePrefix() + "\" ");
			liste.add("--download \"" + (new File(this.downloadPath).getCanonicalPath()) + "\" ");
			return liste;
		}
		return null;
	}


}
