// Stand-in for the crypto library's logger factory (it.actalis.ellips.capi.logging.EllipsLoggerFactory):
// hands out slf4j loggers typed as EllipsLogger.
package it.actalis.ellips.capi.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EllipsLoggerFactory {

	private EllipsLoggerFactory() {
	}

	/** An EllipsLogger that forwards every call to the slf4j logger of that name. */
	public static EllipsLogger getLogger(String name) {
		Logger delegate = LoggerFactory.getLogger(name);
		return (EllipsLogger) Proxy.newProxyInstance(EllipsLogger.class.getClassLoader(),
				new Class<?>[] { EllipsLogger.class }, (proxy, method, args) -> {
					try {
						return method.invoke(delegate, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
