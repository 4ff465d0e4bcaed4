// Stand-in for the crypto library's other QC statement (it.actalis.ellips.capi.core.qc.QcSimple):
// a statement the library does not interpret, given by OID and its value as text.
package it.actalis.ellips.capi.core.qc;

public class QcSimple implements QcStatement {

	private final String oid;
	private final String value;

	public QcSimple(String oid, String value) {
		this.oid = oid;
		this.value = value;
	}

	public String getOid() {
		return oid;
	}

	public String getValue() {
		return value;
	}
}
