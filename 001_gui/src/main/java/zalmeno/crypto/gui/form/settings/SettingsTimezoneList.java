package zalmeno.crypto.gui.form.settings;

import java.util.List;

/**
 * Root of timezones.json. The field name is the JSON key of the list; the order of the file is
 * kept and the first entry is the fallback zone.
 */
public class SettingsTimezoneList {

    private List<SettingsTimezoneBean> timezoneList;

    public List<SettingsTimezoneBean> getTimezoneList() {
        return timezoneList;
    }
}
