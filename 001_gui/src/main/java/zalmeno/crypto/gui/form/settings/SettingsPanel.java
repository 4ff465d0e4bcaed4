/*
 * Base for settings panels: it keeps the parent element and view that subclasses build their
 * widgets under, and it can copy a SettingsBean's property map into ClientProperties.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import java.util.Map;

public class SettingsPanel {

    protected View view;
    protected DOMElement parent;

    public SettingsPanel(DOMElement parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    /**
     * Does nothing here.
     */
    protected void writeProperties() {
    }

    protected void writeValuesOnSettings(SettingsBean settings) {
        // Writes each entry of the bean's map at user priority, one key at a time.
        for (Map.Entry<Property, String> prop : settings.getProperties().entrySet()) {
            ClientProperties.getInstance().set(prop.getKey(), prop.getValue(), ClientProperties.Priority.USER);
        }
    }

    protected void closePanel() {
    }

}
