// Stand-in for the crypto library's LDAP client (it.actalis.ellips.capi.ldap.LdapClient):
// subtree searches over JNDI (simple bind or anonymous), through the LDAP proxy of the network
// configuration where one is set.
package it.actalis.ellips.capi.ldap;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;

public class LdapClient {

	private static final int DEFAULT_PORT = 389;
	private static final int DEFAULT_TIMEOUT_MS = 10000;

	private final String url;
	private final String user;
	private final String password;
	private final int timeoutMs;
	private final Proxy proxy;
	private String baseDN = "";

	/** Simple bind with user (a DN) and password. */
	public LdapClient(String host, int port, String user, String password, NetworkConfig config) throws LdapException {
		this(host, port, user, password, "", DEFAULT_TIMEOUT_MS, config);
	}

	/** Anonymous searches under baseDN. */
	public LdapClient(String host, int port, String baseDN, int timeoutMs, NetworkConfig config) throws LdapException {
		this(host, port, null, null, baseDN, timeoutMs, config);
	}

	private LdapClient(String host, int port, String user, String password, String baseDN, int timeoutMs,
			NetworkConfig config) throws LdapException {
		if (host == null || host.isEmpty()) {
			throw new LdapException("No LDAP host given", null);
		}
		int p = port < 0 ? DEFAULT_PORT : port;
		this.url = (p == 636 ? "ldaps://" : "ldap://") + (host.contains(":") ? "[" + host + "]" : host) + ":" + p;
		this.user = user;
		this.password = password;
		this.baseDN = baseDN == null ? "" : baseDN;
		this.timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
		Proxy px = Proxy.NO_PROXY;
		if (config != null) {
			try {
				px = config.getProxy(new URI(url), true);
			} catch (URISyntaxException e) {
				throw new LdapException("Malformed LDAP address " + url, e);
			}
		}
		this.proxy = px;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN == null ? "" : baseDN;
	}

	/**
	 * Subtree search under the base DN, at most limit entries (more are dropped). "\/" in the filter
	 * is read as "/", and missing closing parentheses are added.
	 */
	public LdapEntry[] advSearchEntries(String filter, int limit) throws LdapException {
		String f = repairFilter(filter);
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeoutMs));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeoutMs));
		env.put("java.naming.ldap.attributes.binary", "userCertificate userCertificate;binary");
		env.put(Context.REFERRAL, "ignore");
		if (user != null && !user.isEmpty()) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		if (proxy.type() != Proxy.Type.DIRECT && url.startsWith("ldap:")) {
			env.put("java.naming.ldap.factory.socket", ProxySocketFactory.class.getName());
			// No connection pooling: the factory is chosen per context.
			env.put("com.sun.jndi.ldap.connect.pool", "false");
		}

		List<LdapEntry> entries = new ArrayList<>();
		InitialDirContext ctx = null;
		ProxySocketFactory.CURRENT.set(proxy);
		try {
			ctx = new InitialDirContext(env);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setCountLimit(limit > 0 ? limit : 0);
			controls.setTimeLimit(timeoutMs);
			NamingEnumeration<SearchResult> results = ctx.search(baseDN, f, controls);
			try {
				while (results.hasMore()) {
					SearchResult r = results.next();
					entries.add(new LdapEntry(r.getNameInNamespace(), r.getAttributes()));
				}
			} catch (SizeLimitExceededException e) {
				// more entries than asked for: keep the first ones
			} finally {
				results.close();
			}
		} catch (javax.naming.AuthenticationException e) {
			throw new LdapException("LDAP login refused for " + user + " on " + url, e);
		} catch (javax.naming.CommunicationException e) {
			throw new LdapException("LDAP server " + url + " unreachable: " + e.getMessage(), e);
		} catch (NamingException e) {
			throw new LdapException("LDAP search " + f + " on " + url + " failed: " + e.getMessage(), e);
		} finally {
			ProxySocketFactory.CURRENT.remove();
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					// nothing more to do
				}
			}
		}
		return entries.toArray(new LdapEntry[0]);
	}

	/** "\/" is no RFC 4515 escape: read it as "/"; close any parenthesis left open. */
	private static String repairFilter(String filter) throws LdapException {
		if (filter == null || filter.isEmpty()) {
			throw new LdapException("Empty LDAP filter", null);
		}
		String f = filter.replace("\\/", "/");
		int open = 0;
		for (char c : f.toCharArray()) {
			if (c == '(') {
				open++;
			} else if (c == ')') {
				open--;
			}
			if (open < 0) {
				throw new LdapException("Malformed LDAP filter " + filter, null);
			}
		}
		StringBuilder sb = new StringBuilder(f);
		for (; open > 0; open--) {
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Socket factory JNDI loads by name (property java.naming.ldap.factory.socket): unconnected
	 * sockets through the proxy of the search running on this thread.
	 */
	public static final class ProxySocketFactory extends SocketFactory {

		static final ThreadLocal<Proxy> CURRENT = new ThreadLocal<>();

		private final Proxy proxy;

		private ProxySocketFactory(Proxy proxy) {
			this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
		}

		public static SocketFactory getDefault() {
			return new ProxySocketFactory(CURRENT.get());
		}

		@Override
		public Socket createSocket() {
			return new Socket(proxy);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket s = createSocket();
			s.connect(new java.net.InetSocketAddress(host, port));
			return s;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket s = createSocket();
			s.connect(new java.net.InetSocketAddress(host, port));
			return s;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address, port);
		}
	}
}
