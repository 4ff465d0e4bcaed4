// Stand-in for the crypto library's LDAP search result (it.actalis.ellips.capi.ldap.LdapEntry):
// the attributes of one entry as JNDI returned them.
package it.actalis.ellips.capi.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapEntry {

	private final String dn;
	private final Attributes attributes;

	LdapEntry(String dn, Attributes attributes) {
		this.dn = dn;
		this.attributes = attributes;
	}

	/**
	 * The first value of a binary attribute, e.g. "userCertificate;binary" (looked up with and
	 * without the ";binary" option).
	 */
	public byte[] getBinAttribute(String name) throws LdapException {
		try {
			Attribute attr = attributes.get(name);
			if (attr == null && name.toLowerCase().endsWith(";binary")) {
				attr = attributes.get(name.substring(0, name.length() - ";binary".length()));
			}
			if (attr == null || attr.size() == 0) {
				throw new LdapException("Entry " + dn + " has no attribute " + name, null);
			}
			Object value = attr.get();
			if (!(value instanceof byte[])) {
				throw new LdapException("Attribute " + name + " of " + dn + " is not binary", null);
			}
			return (byte[]) value;
		} catch (NamingException e) {
			throw new LdapException("Cannot read " + name + " of " + dn + ": " + e.getMessage(), e);
		}
	}
}
