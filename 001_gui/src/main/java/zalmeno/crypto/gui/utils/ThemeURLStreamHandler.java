package zalmeno.crypto.gui.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "theme:" URLs: theme:images/x.png is the class-path resource
 * /zalmeno/crypto/gui/theme/images/x.png. register() installs it for the whole JVM; the start does
 * it before any class with icon fields loads.
 */
public class ThemeURLStreamHandler extends URLStreamHandler {

	public static final String PROTOCOL = "theme";
	public static final String THEME_FOLDER = "/zalmeno/crypto/gui/theme/";

	private static boolean registered = false;

	/**
	 * Installs the handler (once; later calls do nothing). If another URL stream handler factory is
	 * already installed in this JVM, that one is kept and theme: URLs stay unknown.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		try {
			URL.setURLStreamHandlerFactory(protocol -> PROTOCOL.equals(protocol) ? new ThemeURLStreamHandler() : null);
		} catch (Error alreadySet) {
			// Another factory was installed first: keep it.
		}
		registered = true;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String path = url.getPath();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		URL resource = ThemeURLStreamHandler.class.getResource(THEME_FOLDER + path);
		if (resource == null) {
			throw new FileNotFoundException(url.toString());
		}
		return resource.openConnection();
	}
}
