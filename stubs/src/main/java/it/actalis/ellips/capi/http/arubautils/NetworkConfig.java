// Stand-in for the crypto library's network configuration (the type ClientProperties.getNetworkConfig()
// returns and UrlClient, LdapClient, the TSA and remote-signature clients take): the proxy settings of the
// program (generic and LDAP group) and the callback that asks the user for proxy credentials.
package it.actalis.ellips.capi.http.arubautils;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Modes (as stored in the settings): "noProxy", "manual", "automatic", "ntlm", "generic" (for the
 * LDAP group: use the generic proxy). Types: "direct", "http", "socks4", "socks5", "ntlm".
 * "automatic" and "ntlm" use the system proxy (ProxySelector.getDefault()).
 */
public class NetworkConfig {

	private volatile String genericMode = "noProxy";
	private volatile String genericType = "direct";
	private volatile String genericHost = "";
	private volatile String genericPort = "";
	private volatile String genericUser = "";
	private volatile String genericPassword = "";
	private volatile String ldapMode = "noProxy";
	private volatile String ldapType = "direct";
	private volatile String ldapHost = "";
	private volatile String ldapPort = "";
	private volatile String ldapUser = "";
	private volatile String ldapPassword = "";
	private volatile ProxyAutenticator proxyAuthenticator;

	public NetworkConfig() {
	}

	public void setGenericMode(String mode) {
		this.genericMode = nz(mode);
	}

	public void setGenericType(String type) {
		this.genericType = nz(type);
	}

	public void setGenericHost(String host) {
		this.genericHost = nz(host);
	}

	public void setGenericPort(String port) {
		this.genericPort = nz(port);
	}

	public void setGenericUser(String user) {
		this.genericUser = nz(user);
	}

	public void setGenericPassword(String password) {
		this.genericPassword = nz(password);
	}

	public void setLdapMode(String mode) {
		this.ldapMode = nz(mode);
	}

	public void setLdapType(String type) {
		this.ldapType = nz(type);
	}

	public void setLdapHost(String host) {
		this.ldapHost = nz(host);
	}

	public void setLdapPort(String port) {
		this.ldapPort = nz(port);
	}

	public void setLdapUser(String user) {
		this.ldapUser = nz(user);
	}

	public void setLdapPassword(String password) {
		this.ldapPassword = nz(password);
	}

	public void setProxyAuthenticator(ProxyAutenticator proxyAuthenticator) {
		this.proxyAuthenticator = proxyAuthenticator;
	}

	/** True when LDAP traffic goes through the generic proxy. */
	public boolean isSameProxy() {
		return "generic".equals(ldapMode);
	}

	public ProxyAutenticator getProxyauthenticator() {
		return proxyAuthenticator;
	}

	/**
	 * The proxy to reach target through; ldap selects the LDAP group. Used by the stand-in's own
	 * HTTP and LDAP clients.
	 */
	public Proxy getProxy(URI target, boolean ldap) {
		boolean useLdap = ldap && !isSameProxy();
		String mode = useLdap ? ldapMode : genericMode;
		String type = useLdap ? ldapType : genericType;
		String host = useLdap ? ldapHost : genericHost;
		String port = useLdap ? ldapPort : genericPort;
		switch (mode) {
		case "manual":
			if ("direct".equals(type) || host.isEmpty()) {
				return Proxy.NO_PROXY;
			}
			int p = parsePort(port, "socks4".equals(type) || "socks5".equals(type) ? 1080 : 8080);
			Proxy.Type t = ("socks4".equals(type) || "socks5".equals(type)) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			return new Proxy(t, InetSocketAddress.createUnresolved(host, p));
		case "automatic":
		case "ntlm":
			ProxySelector selector = ProxySelector.getDefault();
			if (selector != null && target != null) {
				List<Proxy> list = selector.select(target);
				if (list != null && !list.isEmpty()) {
					return list.get(0);
				}
			}
			return Proxy.NO_PROXY;
		default:
			return Proxy.NO_PROXY;
		}
	}

	/**
	 * Proxy credentials: the stored ones on the first attempt, afterwards (or when none are
	 * stored) those the user types in through the ProxyAutenticator; null when cancelled.
	 */
	public PasswordAuthentication getProxyCredentials(String proxyName, boolean ldap, boolean firstAttempt, String connectionType) {
		boolean useLdap = ldap && !isSameProxy();
		String user = useLdap ? ldapUser : genericUser;
		String password = useLdap ? ldapPassword : genericPassword;
		if (firstAttempt && !password.isEmpty()) {
			return new PasswordAuthentication(user, password.toCharArray());
		}
		ProxyAutenticator auth = proxyAuthenticator;
		if (auth == null) {
			return null;
		}
		PasswordAuthentication pa = auth.getAuth(proxyName, user, password, connectionType);
		if (pa != null) {
			if (useLdap) {
				ldapUser = pa.getUserName();
				ldapPassword = new String(pa.getPassword());
			} else {
				genericUser = pa.getUserName();
				genericPassword = new String(pa.getPassword());
			}
		}
		return pa;
	}

	private static int parsePort(String port, int def) {
		try {
			return Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
