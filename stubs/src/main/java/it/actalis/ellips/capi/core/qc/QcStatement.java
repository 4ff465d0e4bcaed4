// Stand-in for the crypto library's QC statement type (it.actalis.ellips.capi.core.qc.QcStatement):
// one entry of a certificate's qcStatements extension, either a QcKnown or a QcSimple.
package it.actalis.ellips.capi.core.qc;

public interface QcStatement {
}
