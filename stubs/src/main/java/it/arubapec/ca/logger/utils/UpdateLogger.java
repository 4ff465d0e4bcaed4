// Stand-in for the updater library's logger holder (it.arubapec.ca.logger.utils.UpdateLogger):
// the software updater logs through one slf4j logger.
package it.arubapec.ca.logger.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdateLogger {

	private static final Logger LOGGER = LoggerFactory.getLogger("updater");

	private UpdateLogger() {
	}

	public static Logger get() {
		return LOGGER;
	}
}
