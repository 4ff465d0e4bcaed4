package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.UserProperties;

/**
 * Collects the verification display choices as "true"/"false" values. They reach ClientProperties
 * only when SettingsVerifyPanel.writeProperties runs.
 */
public class SettingsVerifyBean extends SettingsBean {

    public void setShowCompressedFormat(boolean show) {
        setValue(UserProperties.SHOW_COMPRESSED, String.valueOf(show));
    }

    public void setShowFea(boolean show) {
        setValue(UserProperties.SHOW_FEA, String.valueOf(show));
    }

    public void setShowCompressedIntermediate(boolean show) {
        setValue(UserProperties.SHOW_COMPRESSED_INTERMEDIATE, String.valueOf(show));
    }
}
