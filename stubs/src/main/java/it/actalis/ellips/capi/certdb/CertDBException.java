// Stand-in for the crypto library's trust-store failure (it.actalis.ellips.capi.certdb.CertDBException):
// it reaches callers as the cause of a CapiException.
package it.actalis.ellips.capi.certdb;

public class CertDBException extends Exception {

	private static final long serialVersionUID = 1L;
}
