/*
 * Holds settings values as strings keyed by Property in a HashMap. setValue overwrites earlier
 * values, getValue returns null when a property is unset, and getProperties returns the map
 * itself.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.utils.Property;

import java.util.HashMap;
import java.util.Map;

public class SettingsBean {

    private final Map<Property, String> values = new HashMap<>();

    public String getValue(Property prop) {
        return values.get(prop);
    }

    public void setValue(Property prop, String value) {
        values.put(prop, value);
    }

    public Map<Property, String> getProperties() {
        return values;
    }
}
