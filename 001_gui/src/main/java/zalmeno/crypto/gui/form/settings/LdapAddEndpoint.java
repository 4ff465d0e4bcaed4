package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * This {@link ClosablePanel} lets the user add, edit and remove LDAP end
 * points.
 * 
 */

public class LdapAddEndpoint extends ClosablePanel {

    /**
     * Image of a trash icon.
     */
    private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");

    /**
     * Image of a trash_hover icon.
     */
    private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");

    static {
        EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    }

    /**
     * The main View of the application.
     */
    private final View view;

    /**
     * The main container of this {@link Panel}.
     */
    private final DivContainer mainContainer;

    /**
     * The container of all the end points' rows.
     */
    private final DivContainer tableInnerContainer;

    /**
     * The Add end point button.
     */
    private final Button addButton;

    /**
     * The add/modify form container.
     */
    private final DivContainer formContainer;

    /**
     * The name end point filed.
     */
    private final TextInput nameInput;

    /**
     * A {@link DivContainer} to display a warning message when the name is
     * invalid.
     */
    private final DivContainer nameErrorLabel;

    /**
     * The url end point field.
     */
    private final TextInput urlInput;

    /**
     * A {@link DivContainer} to display a warning message when the url is
     * empty.
     */
    private final DivContainer urlErrorLabel;

    /**
     * The base end point field.
     */
    private final TextInput baseInput;

    /**
     * A {@link DivContainer} to display a warning message when the base is
     * empty.
     */
    private final DivContainer baseErrorLabel;

    /**
     * The username end point field.
     */
    private final TextInput usernameInput;

    /**
     * The password end point field.
     */
    private final PasswordInput passwordInput;

    /**
     * A {@link Map} that stores all rows of the end points with the
     * corresponding end point.
     */
    private final Map<DOMElement, LdapEndPoint> endpointRows = new HashMap<>();

    /**
     * The selected end point.
     */
    private LdapEndPoint selectedEndPoint;

    /**
     * The {@link DOMElement} pointer to the selected row.
     */
    private DOMElement selectedRow;

    /**
     * If true, the button has been pressed to create a new end point, and false
     * if an already existing end point has been selected.
     */
    private boolean creatingNew = false;

    /**
     * When true, an edited end point parameter is not valid.
     */
    private boolean hasError = false;

    // Internationalization.
    private static final I18N messages = I18N
            .getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * The menu bar at the top of this {@link Window}.
     */
    private CGMenuBar menuBar;

    /**
     * Constructor.
     * 
     * @param parent
     *            parent {@link DivContainer}.
     * @param view
     *            the {@link View}.
     */
    @SuppressWarnings("nls")
    public LdapAddEndpoint(final DivContainer parent, final View view) {

        // set global fields & parent
        this.view = view;
        // Every DOM change made while the panel is built is buffered until the matching
        // stopBuffering call at the end of this constructor, so both calls must stay paired.
        view.startBuffering();

        // create & setup panel
        mainContainer = new DivContainer("ldap_addendpoint_mainContainer", parent, view);
        mainContainer.addClass("ldap_mainContainer");

        /**
         * Dummy container.
         **/
        DivContainer dummy = new DivContainer("ldap_addendpoint_dummy", mainContainer, view);
        dummy.addClass("dummy");

        /**
         * The modal LDAP sub-window's container.
         **/
        DivContainer mainContainerModal = new DivContainer("ldap_addendpoint_mainContainerModal",
                mainContainer, view);
        mainContainerModal.addClass("ldap_addendpoint_mainContainerModal");

        /**
         * The menu bar at the top of the sub-window.
         */
        menuBar = CGMenuBar.getMinimalMenuBarBuilder()
                .setAppTitle(messages.get("ldap_addendpoint_title")).setIsMaximizable(false).setIsMinimizable(false)
                .setParent(mainContainerModal)
                .setOnExitClick(event -> {
                    // The menu bar is closed before the panel itself closes.
                    menuBar.close();
                    close();
                }).setView(view).build();

        // creates table
        DivContainer tableContainer = new DivContainer("ldap_addendpoint_tablecontainer", mainContainerModal, view);
        tableContainer.addClass("ldap_addendpoint_tablecontainer");
        DivContainer tableHeader = new DivContainer("ldap_addendpoint_tableheader", tableContainer, view);
        tableHeader.addClass("ldap_addendpoint_tableheader");
        tableHeader.setInnerHTML(messages.get("ldap_addendpoint_table_header"));
        DivContainer table = new DivContainer("ldap_addendpoint_table", tableContainer, view);
        table.addClass("ldap_addendpoint_table");
        tableInnerContainer = new DivContainer("ldap_addendpoint_table_inner", table, view);
        tableInnerContainer.addClass("ldap_addendpoint_table_inner");
        DivContainer tableFooter = new DivContainer("ldap_addendpoint_table_footer", table, view);
        tableFooter.addClass("ldap_addendpoint_table_footer");
        final String addButtonIcon = ImageHandler.retrieveBase64Image("plusicon.svg");
        // The button content puts the plus icon, as a base64 image source, in front of the
        // localized label.
        addButton = new Button("ldap_addendpoint_table_button", tableFooter, view, () ->
                "<img src=" + addButtonIcon + " style =\"width: 13px; margin-right: 10px;\"></img>" //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                        + messages.get("ldap_addendpoint_add_button"));
        addButton.addClass("cg-button-secondary");
        addButton.addClass("ldap_addendpoint_table_button");
        addButton.onClick(event -> {

            // This makes the next save take the add branch instead of applyEdits.
            creatingNew = true;

            // clear the style of the previous row
            for (final DOMElement d : endpointRows.keySet()) {
                d.removeClass("ldap_addendpoint_selected");
            }
            // This shows a blank form and disables the Add button until the form is hidden again.
            resetForm(true);

        });

        // creates form
        formContainer = new DivContainer("ldap_addendpoint_formcontainer", mainContainerModal, view);
        formContainer.addClass("ldap_addendpoint_formcontainer");
        // The form stays hidden until Add is pressed or a row is selected.
        formContainer.setVisible(false);
        final DivContainer nameContainer = new DivContainer("ldap_addendpoint_namecontainer", formContainer, view);
        nameContainer.addClass("ldap_addendpoint_forminnercontainer");

        final DivContainer nameLabel = new DivContainer("ldap_addendpoint_namelabel", nameContainer, view);
        nameLabel.setInnerHTML(messages.get("ldap_addendpoint_name"));
        nameInput = new TextInput("ldap_addendpoint_name", nameContainer, view);

        nameInput.addClass("cg-textInput");
        nameInput.addClass("ldap_textBox");
        nameErrorLabel = new DivContainer("ldap_addendpoint_name_errorlabel", nameContainer, view);
        nameErrorLabel.addClass("ldap_inputText_errorlabel");
        nameErrorLabel.setInnerHTML(messages.get("ldap_addendpoint_errorlabel"));
        nameErrorLabel.setVisible(false);
        // The generated ids of the input and of its error label are quoted into the script, so
        // this listener always refers to this field's own pair.
        nameInput.addJavascriptEventListener("keyup", // $NON-NLS-2$
                "function(){refreshLdapTextInput(\"" + nameInput.getId() + "\", \"" // $NON-NLS-3$
                        + nameErrorLabel.getId() + "\");}"); // $NON-NLS-4$

        final DivContainer urlContainer = new DivContainer("ldap_addendpoint_urlcontainer", formContainer, view);
        urlContainer.addClass("ldap_addendpoint_forminnercontainer");

        final DivContainer urlLabel = new DivContainer("ldap_addendpoint_urllabel", urlContainer, view);
        urlLabel.setInnerHTML(messages.get("ldap_addendpoint_url"));
        urlInput = new TextInput("ldap_addendpoint_url", urlContainer, view);
        urlInput.addClass("cg-textInput");
        urlInput.addClass("ldap_textBox");
        urlErrorLabel = new DivContainer("ldap_addendpoint_url_errorlabel", urlContainer, view);
        urlErrorLabel.addClass("ldap_inputText_errorlabel");
        urlErrorLabel.setInnerHTML(messages.get("ldap_addendpoint_errorlabel"));
        urlErrorLabel.setVisible(false);
        urlInput.addJavascriptEventListener("keyup", // $NON-NLS-2$
                "function(){refreshLdapTextInput(\"" + urlInput.getId() + "\", \"" // $NON-NLS-3$
                        + urlErrorLabel.getId() + "\");}"); // $NON-NLS-4$

        final DivContainer baseContainer = new DivContainer("ldap_addendpoint_basecontainer", formContainer, view);
        baseContainer.addClass("ldap_addendpoint_forminnercontainer");

        final DivContainer baseLabel = new DivContainer("ldap_addendpoint_baselabel", baseContainer, view);
        baseLabel.setInnerHTML(messages.get("ldap_addendpoint_base"));
        baseInput = new TextInput("ldap_addendpoint_base", baseContainer, view);
        baseInput.addClass("cg-textInput");
        baseInput.addClass("ldap_textBox");
        baseErrorLabel = new DivContainer("ldap_addendpoint_base_errorlabel", baseContainer, view);
        baseErrorLabel.addClass("ldap_inputText_errorlabel");
        baseErrorLabel.setInnerHTML(messages.get("ldap_addendpoint_errorlabel"));
        baseErrorLabel.setVisible(false);
        baseInput.addJavascriptEventListener("keyup", // $NON-NLS-2$
                "function(){refreshLdapTextInput(\"" + baseInput.getId() + "\", \"" // $NON-NLS-3$
                        + baseErrorLabel.getId() + "\");}"); // $NON-NLS-4$

        final DivContainer usernameContainer = new DivContainer("ldap_addendpoint_usernamecontainer", formContainer,
                view);
        usernameContainer.addClass("ldap_addendpoint_forminnercontainer");

        final DivContainer usernameLabel = new DivContainer("ldap_addendpoint_usernamelabel", usernameContainer, view);
        usernameLabel.setInnerHTML(messages.get("ldap_addendpoint_username"));
        usernameInput = new TextInput("ldap_addendpoint_username", usernameContainer, view);
        usernameInput.addClass("cg-textInput");
        usernameInput.addClass("ldap_textBox");

        final DivContainer pwdContainer = new DivContainer("ldap_addendpoint_pwdcontainer", formContainer, view);
        pwdContainer.addClass("ldap_addendpoint_forminnercontainer");

        final DivContainer pwdLabel = new DivContainer("ldap_addendpoint_pwdlabel", pwdContainer, view);
        pwdLabel.setInnerHTML(messages.get("ldap_addendpoint_password"));
        passwordInput = new PasswordInput("ldap_addendpoint_pwd", pwdContainer, view);
        passwordInput.addClass("cg-textInput");
        passwordInput.addClass("ldap_textBox");
        final SpanContainer showHideIcon = new SpanContainer("ldap_addendpoint_pwd_HideIcon", pwdContainer, view);
        showHideIcon.addClass("ldap_showHideIcon");
        showHideIcon.addClass("cg-show-icon");
        // These ids are written out by hand and must match the ids given to showHideIcon and
        // passwordInput above.
        showHideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(" //$NON-NLS-1$
                + "\"ldap_addendpoint_pwd_HideIcon\", " + "\"ldap_addendpoint_pwd\");}"); //$NON-NLS-1$ //$NON-NLS-2$

        // creates the back and save buttons
        final Button backbutton = new Button("ldap_addendpoint_backbutton", mainContainerModal,
                view, () -> messages.get("ldap_addendpoint_back"));
        final Button cancel = new Button("ldap_cancel_button", formContainer, view,
                () -> messages.get("ldap_addendpoint_cancel")
        );
        cancel.addClass("cg-button-secondary");
        cancel.addClass("ldap_cancel_button");
        cancel.onClick(event -> {
            resetForm(false);
            // clear the style of the previous row
            for (final DOMElement d : endpointRows.keySet()) {
                d.removeClass("ldap_addendpoint_selected");
            }
        });
        final Button save = new Button("ldap_modify_button", formContainer, view,
                () -> messages.get("ldap_addendpoint_save"));
        save.addClass("cg-button-secondary");
        save.addClass("ldap_modify_button");
        save.onClick(event -> {

            // check inputs validity
            boolean proceed = true;
            // Name, url and base are required, while username and password may be empty. All three
            // checks run, so every empty field is marked in the same click.
            if (nameInput.getText().isEmpty()) {
                nameInput.addClass("cg-textInput-Error");
                nameErrorLabel.setInnerHTML(messages.get("ldap_addendpoint_errorlabel"));
                nameErrorLabel.setVisible(true);
                proceed = false;
            }
            if (urlInput.getText().isEmpty()) {
                urlInput.addClass("cg-textInput-Error");
                urlErrorLabel.setVisible(true);
                proceed = false;
            }
            if (baseInput.getText().isEmpty()) {
                baseInput.addClass("cg-textInput-Error");
                baseErrorLabel.setVisible(true);
                proceed = false;
            }

            // if the inputs are valid
            if (proceed) {
                // An error left by an earlier save does not hold this one back.
                hasError = false;
                if (creatingNew) {
                    // A new end point keeps the text exactly as typed, while an edit in applyEdits
                    // stores every field trimmed.
                    LdapEndPoint endpoint = new LdapEndPoint(nameInput.getText(), urlInput.getText(),
                            baseInput.getText(), usernameInput.getText(), passwordInput.getText());

                    boolean exists = false;
                    // Names clash when they are equal after trimming, ignoring case, so "Main "
                    // and "main" count as the same end point.
                    for (LdapEndPoint end : LdapEndPointLoader.getEndPoints()) {
                        if (end.getName().trim().equalsIgnoreCase(endpoint.getName().trim())) {
                            exists = true;
                            nameInput.addClass("cg-textInput-Error");
                            // The name goes into innerHTML, so it is HTML-escaped here.
                            nameErrorLabel.setInnerHTML(messages.get("ldap_endpoint_alreadypresent1") + " " // $NON-NLS-3$
                                    + StringEscapeUtils.escapeHtml4(endpoint.getName()) + " " // $NON-NLS-3$
                                    + messages.get("ldap_endpoint_alreadypresent2")); // $NON-NLS-3$
                            nameErrorLabel.setVisible(true);
                            // When hasError is true, the save returns below, so the form and its
                            // message stay on screen.
                            hasError = true;
                            break;
                        }
                    }
                    // add, otherwise
                    if (!exists) {
                        // The Confirm button's saveToFile is the only call in this panel that
                        // writes the end points out.
                        LdapEndPointLoader.addEndPoint(endpoint);
                        hasError = false;

                    }
                }
                // fields were modified
                else {
                    applyEdits();
                }

                // hasError is set only when this add or edit found a name clash.
                if (hasError) {
                    return;
                }

                // resets form and table
                resetForm(false);
                // clear the style of the previous row
                for (final DOMElement d : endpointRows.keySet()) {
                    d.removeClass("ldap_addendpoint_selected");
                }
                // The table is rebuilt from the loader, so added or renamed end points show up in
                // it.
                refreshTable();
            }
        });

        backbutton.addClass("cg-button-secondary");
        backbutton.addClass("ldap_addendpoint_backbutton");
        // Back closes without calling saveToFile.
        backbutton.onClick(event -> {
            close();
        });

        final Button confirm = new Button("ldap_addendpoint_confirmbutton", mainContainerModal,
                view, () -> messages.get("ldap_addendpoint_confirm"));
        confirm.onClick(event -> {
            // confirm and close
            LdapEndPointLoader.saveToFile();
            close();
        });
        confirm.addClass("cg-button");
        confirm.addClass("ldap_addendpoint_confirmbutton");

        // load the end points
        LdapEndPointLoader.load();
        refreshTable();

        // stop buffering
        view.stopBuffering();

        // set focus and listener
        mainContainer.focus();
        // The container gets focus so that its key-press listener receives the Esc key.
        mainContainer.onKeyPress(closeOnEsc);
    }

    /**
     * Remove the main container.
     */
    public void remove() {
        mainContainer.remove();
    }

    @SuppressWarnings("nls")
    // add all end point rows to the table
    private void refreshTable() {
        // Old rows are dropped before one row is created for each end point in the loader.
        tableInnerContainer.setInnerHTML("");
        endpointRows.clear();
        for (LdapEndPoint e : LdapEndPointLoader.getEndPoints()) {
            // Row ids are built from the trimmed, lower-cased name. For example, " Main " passes
            // "main" to cleanId, and the row becomes "endpoint_row_" plus that result.
            String cleanName = GUIUtils.cleanId(e.getName().trim().toLowerCase());
            DivContainer row = new DivContainer("endpoint_row_" + cleanName, tableInnerContainer, view);
            row.addClass("ldap_addendpoint_row");
            row.onClick(event -> {
                // This undoes the disabling done by resetForm(true) when Add was pressed.
                addButton.setDisable(false);

                // an existing end point is being edited
                creatingNew = false;

                // clear the style of the previous row
                if (selectedRow != null) {
                    selectedRow.removeClass("ldap_addendpoint_selected");
                }

                // highlight row and set form fields
                row.addClass("ldap_addendpoint_selected");

                // The fields show the stored values as they are, without trimming.
                nameInput.setText(e.getName());
                urlInput.setText(e.getUrl());
                baseInput.setText(e.getBase());
                usernameInput.setText(e.getUserName());
                passwordInput.setText(e.getPassword());

                // show form
                formContainer.setVisible(true);

                // applyEdits uses this end point's name to find the entry to update.
                selectedEndPoint = e;
                selectedRow = row;
            });

            // name div
            DivContainer nameDiv = new DivContainer("ldap_addendpoint_name_" + cleanName, row,
                    view);
            nameDiv.addClass("ldap_addendpoint_name");
            // The name is HTML-escaped before it goes into innerHTML.
            nameDiv.setInnerHTML(StringEscapeUtils.escapeHtml4(e.getName()));
            // delete icon
            final Image deleteIcon = new Image("deleteIcon_" + cleanName, row, view);
            deleteIcon.addClass("ldap_addendpoint_deleteIcon");
            deleteIcon.setSource(trashIcon);
            deleteIcon.addJavaEventListener(DOMEvent.MOUSEENTER, event -> deleteIcon.setSource(trashHoverIcon), true);
            deleteIcon.addJavaEventListener(DOMEvent.MOUSELEAVE, event -> deleteIcon.setSource(trashIcon), true);
            deleteIcon.onClick(event -> {
                // The end point is removed by object from the loader's list, and the change is
                // written only by Confirm.
                LdapEndPointLoader.removeEndPoint(e);
                endpointRows.remove(row);
                refreshTable();
                // This clears selectedEndPoint, so a later save with creatingNew false finds
                // nothing to edit.
                resetForm(false);
            });
            // add row to the map
            endpointRows.put(row, e);
        }
    }

    /**
     * Resets Callbacks and the Map of the rows.
     */
    public void resetCallbacks() {
        // Only the row map is cleared. The rows already on screen stay.
        endpointRows.clear();
    }

    /**
     * clears field inputs and hides the form.
     * 
     * @param visible
     *            boolean
     */
    private void resetForm(final boolean visible) {
        // With visible true, the form shows blank and Add is disabled. With false, the form is
        // hidden and Add is enabled. In both cases the selection is dropped.
        nameInput.setText("");
        nameInput.removeClass("cg-textInput-Error");
        nameErrorLabel.setVisible(false);
        urlInput.setText("");
        urlInput.removeClass("cg-textInput-Error");
        urlErrorLabel.setVisible(false);
        baseInput.setText("");
        baseInput.removeClass("cg-textInput-Error");
        baseErrorLabel.setVisible(false);
        usernameInput.setText("");
        passwordInput.setText("");
        formContainer.setVisible(visible);
        addButton.setDisable(visible);
        selectedEndPoint = null;

    }

    // apply detected changes
    private void applyEdits() {
        // This is null when no row is selected, and then the method does nothing.
        if (selectedEndPoint != null) {
            boolean changes = false;
            boolean nameChanged = false;

            // check for changes in inputs
            if (!nameInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getName().trim())
                    && (!nameInput.getText().isEmpty())) {
                changes = true;
                nameChanged = true;
            }
            if (!urlInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getUrl().trim())
                    && (!urlInput.getText().isEmpty())) {
                changes = true;
            }
            if (!baseInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getBase().trim())
                    && (!baseInput.getText().isEmpty())) {
                changes = true;
            }
            // A missing stored user name or password compares as empty; the password compares
            // with its letter case
            if (!(usernameInput.getText().trim()
                    .equalsIgnoreCase(Objects.toString(selectedEndPoint.getUserName(), "").trim()))) {
                changes = true;
            }
            if (!(passwordInput.getText().trim()
                    .equals(Objects.toString(selectedEndPoint.getPassword(), "").trim()))) {
                changes = true;
            }

            // do nothing if nothing changed
            if (!changes) {
                return;
            }
            boolean exists = false;
            // The duplicate check runs only for a real rename, so the entry cannot clash with its
            // own name.
            if (nameChanged) {
                // check that a same end point doesn't already exist
                for (LdapEndPoint end : LdapEndPointLoader.getEndPoints()) {
                    if (end.getName().trim().equalsIgnoreCase(nameInput.getText().trim())) {
                        exists = true;
                        nameInput.addClass("cg-textInput-Error");
                        // The message shows the stored spelling of the clashing name, HTML-escaped
                        // because it goes into innerHTML.
                        nameErrorLabel.setInnerHTML(messages.get("ldap_endpoint_alreadypresent1") + " " // $NON-NLS-3$
                                + StringEscapeUtils.escapeHtml4(end.getName()) + " " // $NON-NLS-3$
                                + messages.get("ldap_endpoint_alreadypresent2")); // $NON-NLS-3$
                        nameErrorLabel.setVisible(true);
                        hasError = true;
                        break;
                    }
                }
            }
            // if an end point with the same nmae doesn't already exist, update
            // it
            if (!exists) {
                // find and edit end point
                for (LdapEndPoint end : LdapEndPointLoader.getEndPoints()) {
                    // Names are unique when compared after trimming and ignoring case, so the
                    // first match is the selected end point. If nothing matches, nothing is
                    // updated and hasError is left unchanged.
                    if (end.getName().trim().equalsIgnoreCase(selectedEndPoint.getName().trim())) {
                        end.setName(nameInput.getText().trim());
                        end.setUrl(urlInput.getText().trim());
                        end.setBase(baseInput.getText().trim());
                        end.setUserName(usernameInput.getText().trim());
                        end.setPassword(passwordInput.getText().trim());
                        hasError = false;
                        break;
                    }
                }
            }

        }

    }

    /**
     * This panel has no resources of its own to release when it closes.
     */
    @Override
    protected void closeInternal() {
        // Nothing to do...
    }
}
