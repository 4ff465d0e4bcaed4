/*
 * Holds one shared string constant giving the encrypt GUI's i18n resource path.
 */
package zalmeno.crypto.gui.encrypt.utils;

public class Constants {

    /**
     * Slash-separated path with no locale suffix or file extension.
     */
    public final static String I18N_ENCRYPT_RESOURCE = "zalmeno/crypto/gui/encrypt/i18n/i18n";

}
