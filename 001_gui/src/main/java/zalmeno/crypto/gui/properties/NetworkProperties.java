package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * Proxy settings, turned into the network configuration by ClientProperties.getNetworkConfig().
 * Modes: "noProxy", "manual", "automatic", "ntlm" (LDAP also "generic" = use the generic proxy);
 * types: "direct", "http", "socks4", "socks5", "ntlm".
 */
public final class NetworkProperties {

	public static final Property PROXY_GENERIC_MODE = new Property("PROXY_GENERIC_MODE");
	public static final Property PROXY_GENERIC_TYPE = new Property("PROXY_GENERIC_TYPE");
	public static final Property PROXY_GENERIC_HOST = new Property("PROXY_GENERIC_HOST");
	public static final Property PROXY_GENERIC_PORT = new Property("PROXY_GENERIC_PORT");
	public static final Property PROXY_GENERIC_USER = new Property("PROXY_GENERIC_USER");
	public static final Property PROXY_GENERIC_PSW = new Property("PROXY_GENERIC_PSW");

	public static final Property PROXY_LDAP_MODE = new Property("PROXY_LDAP_MODE");
	public static final Property PROXY_LDAP_TYPE = new Property("PROXY_LDAP_TYPE");
	public static final Property PROXY_LDAP_HOST = new Property("PROXY_LDAP_HOST");
	public static final Property PROXY_LDAP_PORT = new Property("PROXY_LDAP_PORT");
	public static final Property PROXY_LDAP_USER = new Property("PROXY_LDAP_USER");
	public static final Property PROXY_LDAP_PSW = new Property("PROXY_LDAP_PSW");

	private NetworkProperties() {
	}
}
