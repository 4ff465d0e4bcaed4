// Stand-in for the crypto library's shared constants (it.actalis.vol.utils.Constants).
package it.actalis.vol.utils;

public final class Constants {

	/** Logger name of the crypto layer. */
	public static final String CAPI_LOGGER_NAME = "ellips.capi";

	private Constants() {
	}
}
