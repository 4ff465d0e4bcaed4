/*
 * Holds the single shared list of certificates chosen for encryption, kept in ListHandler storage
 * and reached through getInstance.
 */
package zalmeno.crypto.gui.encrypt.model;

import zalmeno.crypto.gui.model.ListHandler;
import zalmeno.crypto.gui.model.SourcedCertificate;

import it.actalis.ellips.capi.core.Certificate;

import java.util.List;

public class CertsForEnryptHandler extends ListHandler<SourcedCertificate> {
	
	private static CertsForEnryptHandler instance = new CertsForEnryptHandler();
	
	public static CertsForEnryptHandler getInstance() {
		return instance;
	}
	public List<SourcedCertificate> getList() {
		return getList(SourcedCertificate.class);
	}
	
	/**
	 * Each stored object is compared with the given certificate through equals; a null store or
	 * null argument gives false.
	 */
	public boolean contains(Certificate cert) {
		if (OBJECTS == null || cert == null ) {
			return false;
		}

		for (Object certificate : OBJECTS) {
			if (certificate.equals(cert)) {
				return true;
			}

		}
		return false;
	}
}
