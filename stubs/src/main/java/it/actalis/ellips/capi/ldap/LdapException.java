// Stand-in for the crypto library's LDAP failure (it.actalis.ellips.capi.ldap.LdapException).
package it.actalis.ellips.capi.ldap;

public class LdapException extends Exception {

	private static final long serialVersionUID = 1L;

	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}
}
