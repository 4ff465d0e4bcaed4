/*
 * Bundles a settings category's name with its button and content container. All three are set once
 * in the constructor and are only read back afterwards through the getters.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;

public class SettingsCategory {

    private String name;
    private Button button;
    private DivContainer content;

    public SettingsCategory(String name, Button button, DivContainer content) {
        this.name = name;
        this.button = button;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public Button getButton() {
        return button;
    }

    public DivContainer getContent() {
        return content;
    }
}
