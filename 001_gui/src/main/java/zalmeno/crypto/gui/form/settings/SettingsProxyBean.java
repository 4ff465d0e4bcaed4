/*
 * Typed setters that store proxy settings through the inherited setValue under NetworkProperties
 * keys, in one group for the generic proxy and one for the LDAP proxy. Values are passed on as
 * strings unchanged, so ports are neither parsed nor range-checked here.
 * SettingsPanel.writeValuesOnSettings copies whatever a bean's getProperties map holds into
 * ClientProperties at user priority.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.NetworkProperties;

public class SettingsProxyBean extends SettingsBean {

    protected void setProxyGenericType(String type) {
        setValue(NetworkProperties.PROXY_GENERIC_TYPE, type);
    }

    protected void setProxyGenericMode(String mode) {
        setValue(NetworkProperties.PROXY_GENERIC_MODE, mode);
    }

    protected void setProxyLDAPMode(String mode) {
        setValue(NetworkProperties.PROXY_LDAP_MODE, mode);
    }

    protected void setProxyLDAPType(String type) {
        setValue(NetworkProperties.PROXY_LDAP_TYPE, type);
    }

    /**
     * Setters without LDAP in their names, like this one, write the generic-proxy keys, not the
     * LDAP ones.
     */
    protected void setProxyHost(String host) {
        setValue(NetworkProperties.PROXY_GENERIC_HOST, host);
    }

    /**
     * Kept as text; an empty or non-numeric port is stored as given.
     */
    protected void setProxyPort(String port) {
        setValue(NetworkProperties.PROXY_GENERIC_PORT, port);
    }

    protected void setProxyUser(String user) {
        setValue(NetworkProperties.PROXY_GENERIC_USER, user);
    }

    /**
     * The password is stored exactly as passed, under the generic-proxy key.
     */
    protected void setProxyPassword(String password) {
        setValue(NetworkProperties.PROXY_GENERIC_PSW, password);
    }

    protected void setProxyLDAPHost(String host) {
        setValue(NetworkProperties.PROXY_LDAP_HOST, host);
    }

    protected void setProxyLDAPPort(String port) {
        setValue(NetworkProperties.PROXY_LDAP_PORT, port);
    }

    protected void setProxyLDAPUser(String user) {
        setValue(NetworkProperties.PROXY_LDAP_USER, user);
    }

    /**
     * Stores the LDAP proxy password exactly as passed, under its own key.
     */
    protected void setProxyLDAPPassword(String password) {
        setValue(NetworkProperties.PROXY_LDAP_PSW, password);
    }

}
