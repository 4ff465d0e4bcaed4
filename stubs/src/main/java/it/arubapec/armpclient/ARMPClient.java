// Stand-in for the licence server client (it.arubapec.armpclient.ARMPClient). There is no licence
// server here, and the licence check stays in force: the constructor always refuses with an
// ArubaLicensingException, whatever the arguments or settings, and contacts no host.
package it.arubapec.armpclient;

import it.arubapec.armpclient.commons.HttpURLConnectionFactory;
import it.arubapec.armpclient.exception.ArubaLicensingException;

public class ARMPClient {

	/** Kept as given; nothing here opens a connection. */
	private static volatile HttpURLConnectionFactory connectionFactory;

	public static void setHttpURLConnectionFactoryInstance(HttpURLConnectionFactory factory) {
		connectionFactory = factory;
	}

	/**
	 * The licence check. It always fails, so no instance is ever made. The code is not the
	 * "licence not active" one, which would make the caller advise deleting the machine id files.
	 */
	public ARMPClient(String user, String password, String otp, boolean flag1, boolean flag2, boolean flag3,
			Object reserved, boolean flag4) throws ArubaLicensingException {
		throw new ArubaLicensingException("NO_LICENSE_SERVER",
				"Licence refused: no licence server is available to this installation");
	}

	/** Never reached, since the constructor always throws. */
	public String getMachineUUID() throws ArubaLicensingException {
		throw new ArubaLicensingException("NO_LICENSE_SERVER", "No licence");
	}
}
