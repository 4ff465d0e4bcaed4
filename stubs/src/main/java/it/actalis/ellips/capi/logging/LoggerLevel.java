// Stand-in for the crypto library's log level choice (it.actalis.ellips.capi.logging.LoggerLevel).
package it.actalis.ellips.capi.logging;

public enum LoggerLevel {
	NONE, INFO, DEBUG
}
