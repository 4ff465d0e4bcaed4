/*
 * Builds an alert inside a parent element of a desktop view: a dummy sibling container plus an
 * alert container holding a minimal menu bar with the title, an icon chosen by alert type, HTML
 * body text, an optional checkbox and up to two buttons. Callers assemble it through
 * CGAlertBuilder, whose build call creates all the DOM elements at once. The menu bar's exit, the
 * Escape key and either button each remove both containers; only exit and Escape also close the
 * menu bar and notify onClose.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

public class CGAlert {

    private final DivContainer alertContainer;
    private final DivContainer dummyContainer;

    private final Image image;
    /**
     * Left non-final because the exit handler below refers to it before the assignment completes;
     * the handler reads it only when clicked, after build has returned.
     */
    private CGMenuBar menuBar;

    /**
     * Creates alert for the given parent component.
     *
     * @param id          id of the alert
     * @param parentId    id of component the alert will be added to
     * @param text        text of the alert
     * @param type        of the alert. Icon of the alert is depending on this.
     * @param button1     primary button
     * @param button2     secondary button
     */
    private CGAlert(final String id, final String parentId, final View view, final String title, final String text, final AlertType type, final CGAlertButton button1, final CGAlertButton button2, final CGAlertCheckbox checkbox, final Listener<Event> onClose, final String alertBodyCustomClass, final String buttonLayoutCustomClass) {

        // The dummy container is added to the parent before the alert container, and removeAlert
        // drops both, so the two always come and go together.
        this.dummyContainer = new DivContainer(id + "_alertDummy", parentId, view);
        this.dummyContainer.addClass("dummy");

        this.alertContainer = new DivContainer(id + "_alert", parentId, view);
        this.alertContainer.addClass("cg_alert");
        // Custom classes are added only when the string is non-null and non-empty.
        if(alertBodyCustomClass != null && !alertBodyCustomClass.isEmpty())
            this.alertContainer.addClass(alertBodyCustomClass);
        menuBar = CGMenuBar.getMinimalMenuBarBuilder()
        .setAppTitle(title)
        .setIsMaximizable(false)
        .setIsMinimizable(false)
        .setParent(alertContainer)
        .setView(view)
        .setOnExitClick((event) -> {
            menuBar.close();
            removeAlert();
            if (onClose != null){
                // onClose receives null rather than an event, both here and on Escape.
                onClose.notify(null);
            };
        }).build();

        final DivContainer alertContainerContentDiv = new DivContainer(id + "_alertContentContainer", alertContainer, view);

        // Put the image depending on the alert type
        this.image = new Image(id + "_image", alertContainerContentDiv, view);
        this.image.addClass("cg_alert_image");
        // type must be set: switching on a null enum throws NullPointerException; each of the
        // three AlertType constants has its own icon case.
        switch (type) {
            case WARNING:
                this.image.setSource(ImageHandler.retrieveBase64Image("warning.svg"));
                break;

            case INFORMATION:
                this.image.setSource(ImageHandler.retrieveBase64Image("info.svg"));
                break;

            case ERROR:
                this.image.setSource(ImageHandler.retrieveBase64Image("error.svg"));
                break;
        }

        // Init alert text
        final DivContainer textContainer = new DivContainer(id + "_alertTxt", alertContainerContentDiv, view);
        // text is set as inner HTML, so markup in it is rendered rather than shown literally.
        textContainer.setInnerHTML(text);
        textContainer.addClass("cg_alert_alertTxt");
        // checkbox
        if (checkbox != null) {
            final DivContainer checkboxContainer = new DivContainer(id + "_alertCheckboxContainer", alertContainerContentDiv, view);
            checkboxContainer.addClass("cg_alert_CheckboxContainer");
            CGCheckBox cgCheckbox = new CGCheckBox(id + "_checkbox", checkboxContainer, view, checkbox.getText());
            cgCheckbox.addCbLabelClass("cg_alert_checkbox");
            // The checkbox is not kept by the alert; only the handler passed in CGAlertCheckbox
            // sees its changes.
            cgCheckbox.onChange(checkbox.getOnCLick());
        }

        // Insert the proper button
        if (button1 != null || button2 != null) {
            final DivContainer buttonContainer = new DivContainer(id + "_alertButtonsContainer", alertContainerContentDiv, view);

            buttonContainer.addClass("cg_alert_ButtonsContainer");
            if(buttonLayoutCustomClass != null && !buttonLayoutCustomClass.isEmpty())
                buttonContainer.addClass(buttonLayoutCustomClass);

            // Init alert button 1
            if (button1 != null) {
                final Button alertButton1 = new Button(id + "_alertPrimaryBtn", buttonContainer,view, button1::getText);
                // The button's listener may be null; this path does not close the menu bar and
                // does not notify onClose.
                alertButton1.onClick((event) -> {
                    removeAlert();
                    if (button1.getOnCLick() != null)
                        button1.getOnCLick().notify(event);
                });
                alertButton1.addClass("cg_alert_button");
                alertButton1.addClass("cg-button");
                // button1 takes focus if it is default-selected, if there is no button2, or if
                // button2 is not default-selected. With button1 non-default and button2 default,
                // only button2 is focused; with neither default, both focus calls run, button1's
                // first.
                if(button1.isDefaultSelected() || button2 == null || button2.isDefaultSelected() == false) {
                	alertButton1.focus();
                }


            }

            // Init alert button 2
            if (button2 != null) {
                final Button alertButton2 = new Button(id + "_alertSecondaryBtn", buttonContainer,view, button2::getText);
                alertButton2.onClick((event) -> {
                    removeAlert();
                    if (button2.getOnCLick() != null)
                        button2.getOnCLick().notify(event);
                });
                alertButton2.addClass("cg-button-secondary");
                alertButton2.addClass("cg_alert_button");
                // When both buttons are default-selected, only button1 gets a focus call.
                if(button1 == null || button1.isDefaultSelected() == false) {
                	alertButton2.focus();
                }
            }
        }

        // The key code is compared as a string.
        Listener<Event> keyPressListener = (event) -> {
            if (event.getKeyCode().equals("27")) {
                // Escape key
                menuBar.close();
                removeAlert();
                if (onClose != null) {
                    onClose.notify(null);
                }
            }
        };

        // The listener sits on the alert container, so Escape is handled only for key events that
        // reach that container.
        alertContainer.onKeyPress(keyPressListener);
    }

    /**
     * Removes the DOM containers only; the menu bar is closed separately by the exit and Escape
     * paths.
     */
    private void removeAlert(){

        // Remove alert
        this.dummyContainer.remove();
        this.alertContainer.remove();
    }

    /**
     * The view is the only required argument; every other field starts as null and build passes
     * them on unchecked, so a missing type fails at the icon switch.
     */
    public static CGAlertBuilder builder(final View view){
        return new CGAlertBuilder(view);
    }

    public static class CGAlertBuilder {

        private String id;
        private String parentId;
        private final View view;
        private String title;
        private String text;
        private AlertType type;
        private CGAlertButton button1;
        private CGAlertButton button2;
        private CGAlertCheckbox checkbox;
        private Listener<Event> onClose;
        private String alertBodyCustomClass;
        private String buttonLayoutCustomClass;


        private CGAlertBuilder(final View view){
            this.view = view;
        }

        public CGAlertBuilder setAlertId(final String id) {
            this.id = id;
            return this;
        }

        public CGAlertBuilder setParentId(final String parentId) {
            this.parentId = parentId;
            return this;
        }

        public CGAlertBuilder setParent(final DOMElement newParent) {
            // Only the element's id is kept, so this and setParentId overwrite each other and the
            // later call wins.
            this.parentId = newParent.getId();
            return this;
        }

        public CGAlertBuilder setTitle(final String title){
            this.title = title;
            return this;
        }

        public CGAlertBuilder setBodyText(final String text){
            this.text = text;
            return this;
        }

        public CGAlertBuilder setType(final AlertType type){
            this.type = type;
            return this;
        }

        public CGAlertBuilder setPrimaryButton(final CGAlertButton button1){
            this.button1 = button1;
            return this;
        }

        public CGAlertBuilder setSecondaryButton(final CGAlertButton button2){
            this.button2 = button2;
            return this;
        }

        public CGAlertBuilder setCheckbox(final CGAlertCheckbox checkbox){
            this.checkbox = checkbox;
            return this;
        }

        public CGAlertBuilder setOnClose(final Listener<Event> onClose){
            this.onClose = onClose;
            return this;
        }

        public CGAlertBuilder setCustomBodyClass(final String cssClass){
            this.alertBodyCustomClass = cssClass;
            return this;
        }

        public CGAlertBuilder setCustomButtonContainerClass(final String cssClass){
            this.buttonLayoutCustomClass = cssClass;
            return this;
        }

        public CGAlert build(){
            // Each call creates and attaches a new alert from the current builder fields, so
            // calling build twice creates two alerts with the same element ids.
            return new CGAlert(this.id, this.parentId, this.view, this.title, this.text, this.type, this.button1, this.button2, this.checkbox, this.onClose, this.alertBodyCustomClass, this.buttonLayoutCustomClass);
        }
    }

    /**
     * Class for keeping all data needed for setting up an alert button. The click listener is notified after the
     * alert has been removed.
     */
    public static class CGAlertButton {
        private final String text;
        private final Listener<Event> onClick;
        private final boolean defaultSelected;

        /**
         * onClick may be null, in which case a click only removes the alert; defaultSelected feeds
         * the focus rule in the alert constructor.
         */
        public CGAlertButton(final String text, boolean defaultSelected,  final Listener<Event> onClick) {
            this.text = text;
            this.defaultSelected = defaultSelected;
            this.onClick = onClick;
        }

        public String getText() {
            return this.text;
        }

        public Listener<Event> getOnCLick() {
            return this.onClick;
        }

        public boolean isDefaultSelected() {
            return this.defaultSelected;
        }
    }

    /**
     * Class for keeping all data needed for setting up an alert checkbox.
     */
    public static class CGAlertCheckbox {
        private final String text;
        private final Listener<Event> onClick;

        /**
         * onClick is handed to the checkbox's onChange when the alert is built.
         */
        public CGAlertCheckbox(final String text, final Listener<Event> onClick) {
            this.text = text;
            this.onClick = onClick;
        }

        public String getText() {
            return this.text;
        }

        public Listener<Event> getOnCLick() {
            return this.onClick;
        }
    }

    /**
     * Type of the alert, which selects the icon used in the alert.
     */
    public enum AlertType {
        ERROR, INFORMATION, WARNING
    }

}
