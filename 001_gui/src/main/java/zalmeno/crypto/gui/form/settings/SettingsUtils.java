package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;

/**
 * Sets the initial state of the yes/no controls of the settings panels from the stored value. The
 * controls are checked silently: the change handlers the panels register before these calls do
 * not run, so beans keep only the choices the user makes.
 */
public final class SettingsUtils {

    private SettingsUtils() {
    }

    /**
     * Checks second when the stored value equals value, otherwise first. An unset property counts
     * as different from value.
     */
    public static void changeDefaultTrueOrFalseRadioButtonsHandler(Property property, CGRadioButton first, CGRadioButton second, String value) {
        if (value.equals(ClientProperties.getInstance().get(property, ""))) {
            second.check(false);
        } else {
            first.check(false);
        }
    }

    /**
     * Checks the box when the stored value equals value; otherwise it is left unchecked.
     */
    public static void changeDefaultTrueOrFalseCheckboxHandler(Property property, CGCheckBox checkbox, String value) {
        if (value.equals(ClientProperties.getInstance().get(property, ""))) {
            checkbox.check(false);
        }
    }
}
