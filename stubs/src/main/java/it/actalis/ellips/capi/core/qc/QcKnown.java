// Stand-in for the crypto library's known QC statement (it.actalis.ellips.capi.core.qc.QcKnown):
// one of the ETSI EN 319 412-5 statements, with its value as text.
package it.actalis.ellips.capi.core.qc;

public class QcKnown implements QcStatement {

	/** The ETSI statements the library knows, by OID. */
	public enum Type {
		QC_COMPLIANCE("QcCompliance", "0.4.0.1862.1.1"),
		QC_LIMIT_VALUE("QcLimitValue", "0.4.0.1862.1.2"),
		QC_RETENTION_PERIOD("QcRetentionPeriod", "0.4.0.1862.1.3"),
		QC_SSCD("QcSSCD", "0.4.0.1862.1.4"),
		QC_PDS("QcPDS", "0.4.0.1862.1.5"),
		QC_TYPE("QcType", "0.4.0.1862.1.6");

		private final String name;
		private final String oid;

		Type(String name, String oid) {
			this.name = name;
			this.oid = oid;
		}

		public String getName() {
			return name;
		}

		/** The kind with that dotted OID, or null. */
		public static Type fromOid(String oid) {
			for (Type t : values()) {
				if (t.oid.equals(oid)) {
					return t;
				}
			}
			return null;
		}
	}

	private final Type type;
	private final String value;

	public QcKnown(Type type, String value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
