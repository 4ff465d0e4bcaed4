// Starts every host stand-in on 127.0.0.1, for runs and tests on a machine that reaches no real
// host. It stands in for: the certification authority (a small test PKI, see TestPki, with its CRL),
// the TSA (RFC 3161 over HTTP with basic auth), the remote signature service (see
// RemoteSignatureService), the LDAP directory of certificates (UnboundID in-memory server), and the
// update server with the trusted-root list (static HTTP folder with basic auth). It then writes the
// installation settings file and ldap_def.data that point the program at them, and prints the
// smartcard folder (see it.arubapec.ca.pkcs11.card.Card), the test users and the command that
// starts the program.
//
// Usage: HostStandIns [output folder]   (default: system property stubs.out, else ~/.zalmeno-stubs)
// Ports: system properties stubs.tsaPort (18301), stubs.rsPort (18302), stubs.filesPort (18303),
// stubs.ldapPort (18389); 0 picks a free one.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.Property;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class HostStandIns implements AutoCloseable {

	public static final String TSA_USER = "tsa-user";
	public static final String TSA_PASSWORD = "tsa-secret";
	public static final String UPDATE_USER = "updater";
	public static final String UPDATE_PASSWORD = "update-secret";
	public static final String LDAP_BASE = "o=Zalmeno Stand-ins,c=IT";
	public static final String LDAP_READER = "cn=reader," + LDAP_BASE;
	public static final String LDAP_READER_PASSWORD = "reader-secret";
	public static final String REMOTE_DOMAIN = "firma";

	private static final String HOST = "127.0.0.1";
	/** The version of the installed program (its version.properties). */
	private static final String INSTALLED_VERSION = "1.0.0";

	public final File out;
	public final TestPki pki;
	public final String tsaUrl, remoteSignatureUrl, filesUrl, ldapUrl;
	private final List<HttpServer> httpServers = new ArrayList<>();
	private final InMemoryDirectoryServer ldap;

	public static void main(String[] args) throws Exception {
		File out = new File(args.length > 0 ? args[0]
				: System.getProperty("stubs.out", System.getProperty("user.home") + File.separator + ".zalmeno-stubs"));
		HostStandIns hosts = start(out);
		hosts.printSummary();
		Runtime.getRuntime().addShutdownHook(new Thread(hosts::close));
		Thread.currentThread().join();
	}

	/** Makes (or reuses) the PKI in out, starts all servers and writes the program's settings there. */
	public static HostStandIns start(File out) throws Exception {
		return new HostStandIns(out.getAbsoluteFile());
	}

	private HostStandIns(File out) throws Exception {
		this.out = out;
		InetAddress loopback = InetAddress.getByName(HOST);
		HttpServer files = server(loopback, Integer.getInteger("stubs.filesPort", 18303));
		filesUrl = "http://" + HOST + ":" + files.getAddress().getPort();
		pki = TestPki.loadOrCreate(out, filesUrl + "/crl/root.crl");

		File www = new File(out, "www");
		publishFiles(www);
		// Runs after publishFiles, so the area's files already exist when they are copied. Each
		// copy is made only while its base folder is missing, so later starts keep the installed
		// copy. The area's version.info, from stubs.updateVersion, then differs from the installed
		// INSTALLED_VERSION only when that property is set to another value, for example
		// 1.1.0:STANDARD against 1.0.0:STANDARD.
		installOnce(new File(www, "update/apps"), new File(baseFolder(), "apps"));
		installOnce(new File(www, "update/updater"), new File(baseFolder(), "updater"));
		files.createContext("/crl", ex -> serveFile(ex, new File(www, "crl"), "/crl"));
		files.createContext("/update", ex -> serveFile(ex, new File(www, "update"), "/update"))
				.setAuthenticator(basicAuth(UPDATE_USER, UPDATE_PASSWORD));
		files.createContext("/roots", ex -> serveFile(ex, new File(www, "roots"), "/roots"))
				.setAuthenticator(basicAuth(UPDATE_USER, UPDATE_PASSWORD));

		HttpServer tsa = server(loopback, Integer.getInteger("stubs.tsaPort", 18301));
		tsaUrl = "http://" + HOST + ":" + tsa.getAddress().getPort() + "/tsa";
		TimeStampResponseGenerator tsaGenerator = tsaGenerator();
		// Serials start at the clock's milliseconds at start-up and grow by one with each request.
		AtomicLong serial = new AtomicLong(System.currentTimeMillis());
		tsa.createContext("/tsa", ex -> timeStamp(ex, tsaGenerator, serial)).setAuthenticator(basicAuth(TSA_USER, TSA_PASSWORD));

		HttpServer rs = server(loopback, Integer.getInteger("stubs.rsPort", 18302));
		remoteSignatureUrl = "http://" + HOST + ":" + rs.getAddress().getPort() + "/rs";
		rs.createContext("/rs", new RemoteSignatureService(pki, REMOTE_DOMAIN));

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(LDAP_BASE);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, Integer.getInteger("stubs.ldapPort", 18389), null));
		// With no schema, the UnboundID in-memory server does no schema checking, so entries such
		// as userCertificate;binary are stored as given.
		cfg.setSchema(null);
		cfg.addAdditionalBindCredentials(LDAP_READER, LDAP_READER_PASSWORD);
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add(new Entry(LDAP_BASE, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "organization"),
				new com.unboundid.ldap.sdk.Attribute("o", "Zalmeno Stand-ins")));
		for (TestPki.User u : pki.users) {
			Entry e = new Entry("cn=" + u.cn() + "," + LDAP_BASE);
			e.addAttribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson");
			e.addAttribute("cn", u.cn());
			e.addAttribute("sn", u.surname);
			e.addAttribute("givenName", u.givenName);
			e.addAttribute("mail", u.mail);
			e.addAttribute("userCertificate;binary", u.encCert.getEncoded());
			ldap.add(e);
		}

		for (HttpServer s : httpServers) {
			s.start();
		}
		ldap.startListening();
		ldapUrl = "ldap://" + HOST + ":" + ldap.getListenPort();
		writeSettings();
	}

	private HttpServer server(InetAddress address, int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 0);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-http");
			t.setDaemon(true);
			return t;
		}));
		httpServers.add(s);
		return s;
	}

	private static BasicAuthenticator basicAuth(String user, String password) {
		return new BasicAuthenticator("stand-in") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		};
	}

	/** The CRL (fresh at every start), the trusted-root list and the update area. */
	private void publishFiles(File www) throws IOException, GeneralSecurityException {
		Path crl = mkdirs(new File(www, "crl")).toPath().resolve("root.crl");
		Files.write(crl, pki.issueCrl().getEncoded());

		TestPki.writePem(new File(mkdirs(new File(www, "roots")), "roots.pem"), pki.root);

		// The update area: files are made once (so they can be replaced by hand), the lists every time.
		File apps = mkdirs(new File(www, "update/apps"));
		File updater = mkdirs(new File(www, "update/updater"));
		writeIfMissing(new File(apps, "update.conf"), filesUrl + "/update/apps\n" + filesUrl + "/update/updater\n");
		writeIfMissing(new File(apps, "stand-in-update.txt"), "A file of the stand-in update area.\n");
		// version.info: the version the apps files make up and the kind of update (system properties
		// stubs.updateVersion, default the installed version: nothing newer; stubs.updateKind, default
		// STANDARD, or CRITICAL, FORCED).
		Files.writeString(new File(apps, "version.info").toPath(), System.getProperty("stubs.updateVersion", INSTALLED_VERSION) + ":"
				+ System.getProperty("stubs.updateKind", "STANDARD") + "\n", StandardCharsets.UTF_8);
		File script = new File("stubs/updater.sh");
		if (script.isFile() && !new File(updater, "updater.sh").exists()) {
			Files.copy(script.toPath(), new File(updater, "updater.sh").toPath());
		}
		writeUpdateInfo(apps);
		writeUpdateInfo(updater);
	}

	/**
	 * The installed program's update folder (made once, in the base folder): a copy of the update
	 * area's files as installed, version.info saying INSTALLED_VERSION, and its update.info.
	 */
	private static void installOnce(File area, File folder) throws IOException, GeneralSecurityException {
		if (folder.exists()) {
			return;
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(area.toPath())) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path p : files) {
			Path target = folder.toPath().resolve(area.toPath().relativize(p).toString());
			Files.createDirectories(target.getParent());
			Files.copy(p, target);
		}
		File version = new File(folder, "version.info");
		if (version.exists()) {
			// The installed copy is rewritten to INSTALLED_VERSION whatever stubs.updateVersion
			// says. Its update.info is made afterwards, so its hash line for version.info differs
			// from the area's whenever the two versions differ.
			Files.writeString(version.toPath(), INSTALLED_VERSION + ":STANDARD\n", StandardCharsets.UTF_8);
		}
		writeUpdateInfo(folder);
	}

	/** update.info: one "HASH:file" line per file of the folder (SHA-256, lower-case hex; paths with '/'). */
	private static void writeUpdateInfo(File folder) throws IOException, GeneralSecurityException {
		Path root = folder.toPath();
		List<Path> list;
		try (Stream<Path> walk = Files.walk(root)) {
			list = walk.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals("update.info")).sorted()
					.collect(Collectors.toList());
		}
		StringBuilder sb = new StringBuilder();
		for (Path p : list) {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p));
			sb.append(HexFormat.of().formatHex(hash)).append(':').append(root.relativize(p).toString().replace(File.separatorChar, '/'))
					.append('\n');
		}
		Files.writeString(root.resolve("update.info"), sb.toString(), StandardCharsets.UTF_8);
	}

	private static void serveFile(HttpExchange ex, File folder, String context) throws IOException {
		try {
			String method = ex.getRequestMethod();
			Path root = folder.toPath().toAbsolutePath().normalize();
			// Takes the part of the request path after the context prefix and strips its leading
			// slashes, so it resolves under root. The startsWith check below answers 404 for any
			// path that normalizes outside the folder, such as /crl/../x.
			Path file = root.resolve(ex.getRequestURI().getPath().substring(context.length()).replaceFirst("^/+", "")).normalize();
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				ex.sendResponseHeaders(405, -1);
			} else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
			} else if ("HEAD".equals(method)) {
				ex.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
				ex.sendResponseHeaders(200, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private TimeStampResponseGenerator tsaGenerator() throws Exception {
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.tsaKey, pki.tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(TestPki.TSA_POLICY));
		tokens.addCertificates(new JcaCertStore(List.of(pki.tsaCert, pki.root)));
		tokens.setAccuracySeconds(1);
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED, Set.of(new ASN1ObjectIdentifier(TestPki.TSA_POLICY)));
	}

	/** RFC 3161 over HTTP: a time-stamp query in, a time-stamp reply out. */
	private static void timeStamp(HttpExchange ex, TimeStampResponseGenerator generator, AtomicLong serial) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] query;
			try (InputStream in = ex.getRequestBody()) {
				query = in.readAllBytes();
			}
			TimeStampResponse response;
			// Requests run on a cached thread pool, so this lock lets only one request at a time
			// use the shared generator and take a serial.
			synchronized (generator) {
				try {
					response = generator.generate(new TimeStampRequest(query), BigInteger.valueOf(serial.incrementAndGet()), new Date());
				} catch (Exception e) {
					try {
						response = generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "bad request: " + e.getMessage());
					} catch (Exception e2) {
						ex.sendResponseHeaders(500, -1);
						return;
					}
				}
			}
			byte[] body = response.getEncoded();
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The installation settings file and ldap_def.data, in the folder given to the program as BASE_FOLDER. */
	private void writeSettings() throws IOException {
		File base = mkdirs(new File(out, "base"));
		Map<Property, String> s = new LinkedHashMap<>();
		s.put(ServerProperties.TSA_SERVER_ADDRESS, tsaUrl);
		s.put(ServerProperties.TSA_ACCOUNT, TSA_USER);
		s.put(ServerProperties.TSA_PASSWORD, TSA_PASSWORD);
		s.put(ServerProperties.TSA_POLICY, TestPki.TSA_POLICY);
		s.put(ServerProperties.REMOTE_SIGNATURE_SERVER_1, remoteSignatureUrl);
		s.put(ServerProperties.REMOTE_SIGNATURE_SERVER_2, remoteSignatureUrl);
		s.put(ServerProperties.REMOTE_SIGNATURE_DOMAIN, REMOTE_DOMAIN);
		s.put(ServerProperties.REMOTE_SIGNATURE_USERLIST,
				pki.users.stream().map(u -> u.remoteUser).collect(Collectors.joining(";")));
		s.put(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, pki.users.get(0).remoteUser);
		s.put(ServerProperties.UPDATER_BASIC_AUTH_USER, UPDATE_USER);
		s.put(ServerProperties.UPDATER_BASIC_AUTH_PSW, UPDATE_PASSWORD);
		s.put(UserProperties.LOG_LEVEL, "INFO");
		// For the software updater and the root updater, under these keys; the root list takes the
		// update area's credentials.
		s.put(new Property("UPDATER_APPS_URL"), filesUrl + "/update/apps");
		s.put(new Property("UPDATER_UPDATER_URL"), filesUrl + "/update/updater");
		s.put(new Property("ROOT_LIST_URL"), filesUrl + "/roots/roots.pem");
		StringBuilder sb = new StringBuilder("# Written by the host stand-ins (stubs.HostStandIns); read at FILE priority.\n");
		for (Map.Entry<Property, String> e : s.entrySet()) {
			sb.append(e.getKey().getKey()).append('=').append(e.getValue().replace("\\", "\\\\")).append('\n');
		}
		Files.writeString(new File(base, ClientProperties.SETTINGS_FILE_NAME).toPath(), sb.toString(), StandardCharsets.UTF_8);

		LdapEndPoint endPoint = new LdapEndPoint("Stand-in directory", ldapUrl, LDAP_BASE, LDAP_READER, LDAP_READER_PASSWORD);
		new ObjectMapper().writeValue(new File(base, "ldap_def.data"), List.of(endPoint));
	}

	public File cardsFolder() {
		return new File(out, "cards");
	}

	public File baseFolder() {
		return new File(out, "base");
	}

	private void printSummary() {
		StringBuilder sb = new StringBuilder("\nHost stand-ins on " + HOST + " (output in " + out + "):\n");
		sb.append("  TSA (RFC 3161)      ").append(tsaUrl).append("  basic auth ").append(TSA_USER).append(" / ").append(TSA_PASSWORD)
				.append(", policy ").append(TestPki.TSA_POLICY).append('\n');
		sb.append("  remote signature    ").append(remoteSignatureUrl).append("  domain ").append(REMOTE_DOMAIN)
				.append(" (OTPs are printed here)\n");
		sb.append("  LDAP directory      ").append(ldapUrl).append("  base ").append(LDAP_BASE).append(", bind ").append(LDAP_READER)
				.append(" / ").append(LDAP_READER_PASSWORD).append(" (anonymous too)\n");
		sb.append("  update area         ").append(filesUrl).append("/update/apps, ").append(filesUrl)
				.append("/update/updater  basic auth ").append(UPDATE_USER).append(" / ").append(UPDATE_PASSWORD).append('\n');
		sb.append("  trusted-root list   ").append(filesUrl).append("/roots/roots.pem  (same basic auth)\n");
		sb.append("  CRL                 ").append(filesUrl).append("/crl/root.crl\n");
		sb.append("  settings            ").append(new File(baseFolder(), ClientProperties.SETTINGS_FILE_NAME)).append(", ")
				.append(new File(baseFolder(), "ldap_def.data")).append('\n');
		sb.append("  smartcards          ").append(cardsFolder()).append("  (one .p12 = one inserted card)\n\nUsers:\n");
		for (TestPki.User u : pki.users) {
			sb.append("  ").append(u.givenName).append(' ').append(u.surname).append("  CN ").append(u.cn()).append("  ").append(u.mail)
					.append("\n    card ").append(u.signP12.getName()).append(" PIN ").append(u.cardPin).append("; encryption key ")
					.append(u.encP12).append(" (same PIN)\n    remote signature user ").append(u.remoteUser).append(" password ")
					.append(u.remotePassword).append(u.passwordExpired ? " (EXPIRED: change it with an OTP)" : "").append(" signing PIN ")
					.append(u.remotePin).append(" OTP by ").append(u.otpMethods).append('\n');
		}
		sb.append("  untrusted root ").append(new File(out, "pki/untrusted-root.pem")).append(", its user ").append(pki.untrustedUserP12)
				.append(" (password ").append(TestPki.untrustedPassword()).append(")\n");
		sb.append("\nStart the program pointed at them (from the project folder):\n  mvn -q compile exec:java -D")
				.append(ClientProperties.BASE_FOLDER_PROPERTY).append('=').append(baseFolder()).append(" -D")
				.append(ClientProperties.WORK_FOLDER_PROPERTY).append('=').append(new File(out, "work")).append(" -Dstubs.cards=")
				.append(cardsFolder()).append("\n\nReady; Ctrl-C stops.");
		System.out.println(sb);
	}

	@Override
	public void close() {
		for (HttpServer s : httpServers) {
			s.stop(0);
		}
		ldap.shutDown(true);
	}

	private static File mkdirs(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
		return dir;
	}

	private static void writeIfMissing(File f, String content) throws IOException {
		if (!f.exists()) {
			Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
		}
	}
}
