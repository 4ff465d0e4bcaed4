// Stand-in for the crypto library's proxy credential callback (it.actalis.ellips.capi.http.arubautils.ProxyAutenticator):
// asked by the HTTP and LDAP clients when a proxy wants credentials; null means cancelled.
package it.actalis.ellips.capi.http.arubautils;

import java.net.PasswordAuthentication;

public interface ProxyAutenticator {

	PasswordAuthentication getAuth(String proxyName, String userName, String password);

	PasswordAuthentication getAuth(String proxyName, String userName, String password, String connectionType);
}
