package zalmeno.crypto.gui.form.settings;

/**
 * One entry of timezones.json: the text shown in the combo box, the zone id stored in TIME_ZONE
 * (a "GMT+hh:mm" id) and the whole-hour offset used to preselect the entry.
 */
public class SettingsTimezoneBean {

    private String description;
    private String utc;
    private int value;

    public String getDescription() {
        return description;
    }

    public String getUtc() {
        return utc;
    }

    public int getValue() {
        return value;
    }
}
