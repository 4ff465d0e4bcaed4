/*
 * Runs an ARMP license check on a new background thread and records success in a static flag that
 * isValid reads. The thread first installs a connection factory built from the client's network
 * configuration, then constructs ARMPClient with the given credentials; construction completing is
 * what counts as licensed. Failures are only logged, so the flag stays false.
 */
package zalmeno.crypto.gui.utils.armp;

import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.arubapec.armpclient.ARMPClient;
import it.arubapec.armpclient.exception.ArubaLicensingException;
import it.arubapec.armpclient.exception.LicensingErrorDefines;

import org.slf4j.Logger;

public class ARMPThread {


    private static boolean licensed = false;

    public static void start(final String username, final String password, final String otp, final Logger logger) {
        final Thread armpThread = new Thread(() -> {
            // Elapsed time is logged in seconds as a double: a 2500 ms check prints 2.5 s.
            double startTime = System.currentTimeMillis();

            ARMPClient.setHttpURLConnectionFactoryInstance(new HttpURLConnectionFactoryBase(new UrlClient(ClientProperties.getInstance().getNetworkConfig(),logger)));
            ARMPClient armpClient;
            try {
                armpClient = new ARMPClient(username, password, otp, false, true, true, null, false);
                licensed = true;
                logger.info("ARMP license " + armpClient.getMachineUUID() + " checked in " + (System.currentTimeMillis() - startTime) / 1000 + " s");
            } catch (ArubaLicensingException e) {
                // The error code may be null, so it is checked before the case-insensitive
                // comparison; an inactive license gets one extra error line.
                if(e.getCodeError() != null && e.getCodeError().equalsIgnoreCase(LicensingErrorDefines.LICENSE_NOT_ACTIVE)) {
                    logger.error("Licenza disattivata cancellare i file MachineID.bin e MachineID.bin.sign per tentare di recuperare una nuova licenza", e);
                }

                logger.error(e.getMessage(), e);
            }
        } );
        armpThread.start();
    }

    public static boolean isValid() {
        return ARMPThread.licensed;
    }
}
