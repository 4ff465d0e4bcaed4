/*
 * Builds the remote-signature settings panel and keeps its widgets in step with ClientProperties.
 * Names typed in the add box go into a RemoteUsersListHandler, whose listener rebuilds one row per
 * user with a radio button, tooltip and delete icon. Each row's handlers write the user list and
 * the selected user back at USER priority. The server fields follow the manual checkbox, which
 * flips USE_DSD, and the domain section shows either a text input or a combo box depending on
 * REMOTE_SIGNATURE_MULTIPLE_DOMAINS. Typed server and domain values reach the properties only in
 * writeProperties, while the user list, selection and checkbox flags are written as soon as they
 * change.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.beans.RemoteUsersListHandler;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.TextInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SettingsRemoteSignaturePanel extends SettingsPanel  {
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	/**
	 * Base64 images for the delete icon, swapped on mouse enter and leave so each row shows the
	 * hover variant only while the pointer is over it.
	 */
	private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
	private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");
	
	/**
	 * Holds the user names shown in the list. Every change the listener sees clears the rows and
	 * rebuilds them, so this handler, not the DOM, is the source of the rows.
	 */
	private RemoteUsersListHandler remoteUsersHandler = new RemoteUsersListHandler();
	
	/**
	 * Radio buttons of the current rows in row order, so position i is row i. It is emptied at the
	 * start of each rebuild and filled only by the listener.
	 */
	private final List<CGRadioButton> radioButtons = new ArrayList<>();
	/**
	 * User whose radio is meant to be checked, shared by the listener, the radio handlers and the
	 * delete handlers; null when no user is left to select.
	 */
	private String selectedUser;
	private DivContainer addUserContainer;
	private DivContainer addUserHeader;
	private DivContainer usernameContainer;
	private DivContainer usernameLabel;
	private TextInput usernameInput;
	private Button addUserButton;
	private DivContainer usernameDescription;
	
	private DivContainer userBoxContainer;
	private DivContainer userBoxHeader;
	private DivContainer userBox;
	private DivContainer userBoxRowContainer;
	private DivContainer userBoxInnerRowContainer;
	
	private DivContainer paramsContainer;
	private DivContainer paramsHeader;
	private DivContainer server1Container;
	private DivContainer server1Label;
	private TextInput server1Input;
	private DivContainer server2Container;
	private DivContainer server2Label;
	private TextInput server2Input;
	private CGCheckBox manualCheckbox;
	private CGCheckBox domainCheckbox;
	
	private DivContainer domainContainer;
	private DivContainer domainLabel;
	private TextInput domainInput;
	private CGComboBox<String> domainComboBox;
	/**
	 * Set only in the listener branch that adopts the stored selection, and read once at the end
	 * of the user-box setup. It stays 0 when that branch never runs.
	 */
	private int selectedUserIndex = 0;
	
	/**
	 * Values read once at construction. The manual and domain checkboxes use them to refill the
	 * inputs when re-enabled, even after the stored values were removed or changed.
	 */
	private String initialServer1;
	private String initialServer2;
	private String initialDomain;
	
	public SettingsRemoteSignaturePanel(DOMElement element, View view) {
		super(element, view);
		this.remoteUsersHandler.clear();
		
		initialServer1 = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_1, "");
		initialServer2 = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_2, "");
        initialDomain = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "");
        
		addUserContainer = new DivContainer("settings_firma_remota_add_user_container", parent, view);
		addUserContainer.addClass("settings_firma_remota_add_user_container");
		
		addUserHeader = new DivContainer("settings_firma_remota_default_add_user_header", addUserContainer, view);
		addUserHeader.setInnerHTML(i18n.get("settings_remote_signature_add_user"));
		addUserHeader.addClass("settings_box_header");
		
		usernameContainer = new DivContainer("settings_firma_remota_username_container", addUserContainer, view);
		usernameContainer.addClass("settings_inputText_container");
		
		usernameLabel = new DivContainer("settings_firma_remota_username_label", usernameContainer, view);
		usernameLabel.setInnerHTML(i18n.get("settings_remote_signature_username"));
		usernameLabel.addClass("settings_inputText_label");
		
		usernameInput = new TextInput("settings_firma_remota_username", usernameContainer, view);
		usernameInput.addClass("cg-textInput");
		usernameInput.addClass("settings_textBox_halfbox_short");
		
		addUserButton = new Button("settings_firma_remota_username_add_button", usernameContainer, view, () -> i18n.get("settings_remote_signature_add"));
		addUserButton.onClick((event) -> {
			// The emptiness test comes before trimming, so a blank entry such as "  " passes here
			// and is stopped by the later check on the trimmed name. Anything from "@" on is
			// dropped, e.g. " abc@host " becomes "abc", and a name already in the handler is
			// ignored.
			if (!usernameInput.getText().isEmpty()) {
				String username = usernameInput.getText().trim();
				if (username.contains("@")) {
					username = username.substring(0, username.indexOf("@"));
				}
				if (!username.isEmpty() && !remoteUsersHandler.contains(username)) {
					remoteUsersHandler.add(username);
					
					// Rebuilds the whole stored list from the handler rather than appending, each
					// name followed by ";", e.g. users abc and xyz give "abc;xyz;". Empty names
					// are skipped.
					StringBuilder updatedRemoteUserList = new StringBuilder();
					for (String user : remoteUsersHandler.getUsers()) {
						if (!user.isEmpty()) {
							updatedRemoteUserList.append(user).append(";");
						}
					}
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_USERLIST, updatedRemoteUserList.toString(), ClientProperties.Priority.USER);
				}
			}
		});
		addUserButton.addClass("cg-button-secondary");
		addUserButton.addClass("settings_firma_remota_username_add_button");
		
		usernameDescription = new DivContainer("settings_firma_remota_username_description", usernameContainer, view);
		usernameDescription.setInnerHTML(i18n.get("settings_remote_signature_error_password"));
		usernameDescription.addClass("settings_firma_remota_username_description");
	
		/* +ADD USER */
		
		/* USERBOX */
		userBoxContainer = new DivContainer("settings_firma_remota_userbox_container", addUserContainer, view);
		
		userBoxHeader = new DivContainer("settings_firma_remota_userbox_header", userBoxContainer, view);
		userBoxHeader.setInnerHTML(i18n.get("settings_remote_signature_added_user"));
		userBoxHeader.addClass("settings_box_header");
		
		userBox = new DivContainer("settings_firma_remota_userbox", userBoxContainer, view);
		userBox.addClass("settings_firma_remota_userbox");
		
		userBoxRowContainer = new DivContainer("settings_firma_remota_userbox_rowcontainer", userBox, view);
		userBoxRowContainer.addClass("settings_firma_remota_userbox_rowcontainer");
		
		userBoxInnerRowContainer = new DivContainer("settings_firma_remota_userbox_inner_rowcontainer", userBoxRowContainer, view);
		
		// Runs on each change of the handler's list. It wipes the rows and radio list first, so
		// stale rows, ids and tooltips never survive a rebuild.
		remoteUsersHandler.addListener((users) -> {
			radioButtons.clear();
			userBoxInnerRowContainer.setInnerHTML("");
			
			if (users == null || users.isEmpty()) {
				return;
			}
			
			// Sorts the given list in place, so row indices and the ids "row_<index>",
			// "radioButton_<index>" and "deleteIcon_<index>" follow natural string order, with
			// index 0 the first name in that order.
			Collections.sort(users);
			
			int i = 0;
			for (String addedUser : users) {
				// Copies the loop counter for the lambdas below, which need effectively final
				// variables.
				int index = i;
				
				// Ids restart from 0 on every rebuild. They can repeat safely only because the
				// container's inner HTML was cleared just before.
				DivContainer divRow = new DivContainer("row_" + index, userBoxInnerRowContainer, view);
				divRow.addClass("userBox_row");
				
				CGRadioButton radioButton = new CGRadioButton("radioButton_" + index, divRow, view, addedUser, "userBoxRadioButton"); 
				radioButton.addClass("userbox_radio_buttons");
				radioButtons.add(radioButton);
				
				// The tooltip hangs on the row, so a rebuild drops it with the row. Its id
				// "<index>_tooltip" is the one the row's mouse scripts refer to.
				CGTooltip tooltip = new CGTooltip(index + "_tooltip", divRow, view, () -> addedUser);
				tooltip.addClass("userbox_tooltip");
				divRow.addJavascriptEventListener("mouseover", "function() {showCGTooltipIfOverflow(\"checkbox_"+ index +"_innerDiv\", \""+ index + "_tooltip\");}");
				divRow.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\""+ index +"_tooltip\");}");
				
				// Checking a radio stores its user as the selection. Unchecking stores "" but sets
				// selectedUser to the handler's first user, or to null when there are none.
				radioButton.onChange(() ->	{
					if (radioButton.isChecked()) {
						selectedUser = addedUser;
						ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, selectedUser, ClientProperties.Priority.USER);
					} else {
						ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "", ClientProperties.Priority.USER);
						if (remoteUsersHandler.getUsers() != null && !remoteUsersHandler.getUsers().isEmpty()) {
							selectedUser = remoteUsersHandler.getUsers().get(0);
						} else {
							selectedUser = null;
						}
					}
				});
				
				Image icon = new Image("deleteIcon_" + index, divRow, view);
				icon.addClass("userBox_row_deleteIcon");
				
				icon.onClick((event) -> {
					// prima eliminiamo l'utente dalle properties
					if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "").isEmpty()) {
						String userList = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "");
						List<String> userListToken = new LinkedList<>(Arrays.asList(userList.split(";")));
						String toRemove = "";
						for (String token : userListToken) {
							if (addedUser.equals(token)) {
								toRemove = token;
								break;
							}
						}
						if (!toRemove.isEmpty()) {
							userListToken.remove(toRemove);
						}
						
						String newUserList = String.join(";", userListToken);
						ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_USERLIST, newUserList, ClientProperties.Priority.USER);
					}		
					
					// If the deleted user was selected, the selection moves to the first remaining
					// user before the removal, so the rebuild below checks its radio. With none
					// left, the stored selection becomes "" and selectedUser null.
					if (addedUser.equals(selectedUser)) {
						List<String> remaining = remoteUsersHandler.getUsers();
						remaining.remove(addedUser);
						if (!remaining.isEmpty()) {
							selectedUser = remaining.get(0);
							ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, selectedUser, ClientProperties.Priority.USER);
						} else {
							selectedUser = null;
							ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "", ClientProperties.Priority.USER);
						}
					}
					
					// poi lo eliminiamo dalla UI
					remoteUsersHandler.remove(addedUser);
					radioButtons.remove(radioButton);
				});
				icon.setSource(trashIcon);
				
				icon.addJavaEventListener(DOMEvent.MOUSEENTER, (event) -> {
					icon.setSource(trashHoverIcon);
				}, true);
				icon.addJavaEventListener(DOMEvent.MOUSELEAVE, (event) -> {
					icon.setSource(trashIcon);
				}, true);
				
				// Chooses the checked radio for this row. If selectedUser matches, row i is
				// checked, since its radio was just appended at position i. Otherwise a stored
				// selection is adopted and its position in getUsers() order goes to
				// selectedUserIndex. With neither, the first user is picked, stored and checked.
				// Example: users abc and xyz, selectedUser null and stored "xyz": row 0 adopts xyz
				// and sets index 1 if getUsers() lists abc before xyz, then row 1 matches and
				// checks radio 1.
				if (selectedUser != null && selectedUser.equals(addedUser)) {
					radioButtons.get(i).check(true);
				} else if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "").isEmpty()) {
					selectedUser = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "");
					int j = 0;
					
					for (String user : remoteUsersHandler.getUsers()) {
						if (user.equals(selectedUser)) {
							selectedUserIndex = j;
							break;
						}
						j++;
					}		
				} else {
					selectedUser = users.get(0);
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, selectedUser, ClientProperties.Priority.USER);
					radioButtons.get(0).check(true);
				}
				
				i++;
			}
		});
		
		// Nothing is loaded when no user list is stored, so the user box stays empty.
		if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "").isEmpty()) {
			loadUsers();
		}
		
		// Uses the single-argument get, unlike the other reads that pass a default.
		if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER, "").isEmpty()) {
			selectedUser = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SELECTED_USER);
		}
		
		// radioButtons is filled only by the listener, so it is non-empty here only if the handler
		// notified it while loadUsers ran. The index comes from the listener's stored-selection
		// branch, or 0.
		if (!radioButtons.isEmpty()) {
			radioButtons.get(selectedUserIndex).check(true);
		}
		/* - USERBOX */
		
		/* +PARAMS */
		paramsContainer = new DivContainer("settings_firma_remota_params_container", parent, view);
		paramsContainer.addClass("settings_firma_remota_params_container");
		
		paramsHeader = new DivContainer("settings_firma_remota_params_header", paramsContainer, view);
		paramsHeader.setInnerHTML(i18n.get("settings_remote_signature_parameters"));
		paramsHeader.addClass("settings_box_header");
		
		server1Container = new DivContainer("settings_firma_remota_params_server1_container", paramsContainer, view);
		server1Container.addClass("settings_inputText_container");
		
		server1Label = new DivContainer("settings_firma_remota_params_server1_label", server1Container, view);
		server1Label.setInnerHTML(i18n.get("settings_remote_signature_server_1"));
		server1Label.addClass("settings_inputText_label");
		
		server1Input = new TextInput("settings_firma_remota_params_server1", server1Container, view);
		server1Input.addClass("cg-textInput");
		server1Input.addClass("settings_textBox_halfbox_long");
		
		server2Container = new DivContainer("settings_firma_remota_params_server2_container", paramsContainer, view);
		server2Container.addClass("settings_inputText_container");
		
		server2Label = new DivContainer("settings_firma_remota_params_server2_label", server2Container, view);
		server2Label.setInnerHTML(i18n.get("settings_remote_signature_server_2"));
		server2Label.addClass("settings_inputText_label");
		
		server2Input = new TextInput("settings_firma_remota_params_server2", server2Container, view);
		server2Input.addClass("cg-textInput");
		server2Input.addClass("settings_textBox_halfbox_long");
		
		manualCheckbox = new CGCheckBox("settings_firma_remota_params_manual_checkbox", paramsContainer, view, i18n.get("settings_remote_signature_manual"));
		manualCheckbox.addClass("firma_remota_checkbox");
		manualCheckbox.addCbInnerDivClass("firma_remota_checkbox_innerDiv");
		// Each toggle first reloads both inputs from the stored values, then adjusts them.
		// Checking sets USE_DSD to "false", enables the inputs and restores the construction-time
		// servers if they were non-empty. Unchecking sets USE_DSD to "true" and disables them.
		manualCheckbox.onChange(() -> {
			server1Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_1,""));
			server2Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_2,""));
			
			if (manualCheckbox.isChecked()) {
				ClientProperties.getInstance().set(ServerProperties.USE_DSD, "false", ClientProperties.Priority.USER);
				server1Input.setDisable(false);
				server2Input.setDisable(false);
				if (initialServer1 != null && !initialServer1.isEmpty()) {
					server1Input.setText(initialServer1);
				} 
				if (initialServer2 != null && !initialServer2.isEmpty()) {
					server2Input.setText(initialServer2);
				}
			} else {
				ClientProperties.getInstance().set(ServerProperties.USE_DSD, "true", ClientProperties.Priority.USER);
				server1Input.setDisable(true);
				server2Input.setDisable(true);
                
				// Removes the servers at both USER and FILE priority, then reloads the inputs from
				// whatever get still returns, or "". These inputs are written back in
				// writeProperties even while disabled.
				ClientProperties.getInstance().remove(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ClientProperties.Priority.USER);
                ClientProperties.getInstance().remove(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ClientProperties.Priority.USER);
                ClientProperties.getInstance().remove(ServerProperties.REMOTE_SIGNATURE_SERVER_1, ClientProperties.Priority.FILE);
                ClientProperties.getInstance().remove(ServerProperties.REMOTE_SIGNATURE_SERVER_2, ClientProperties.Priority.FILE);
                
                server1Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_1,""));
                server2Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_2,""));
			}
		});
		
		SettingsUtils.changeDefaultTrueOrFalseCheckboxHandler(ServerProperties.USE_DSD, manualCheckbox, "false");
		
		server1Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_1,""));
		server2Input.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_SERVER_2,""));
		
		// USE_DSD defaults to "true", so the server inputs are editable only when it is explicitly
		// "false", which is the state the checked manual box writes.
		if ("false".equals(ClientProperties.getInstance().get(ServerProperties.USE_DSD, "true"))) {
			server1Input.setDisable(false);
			server2Input.setDisable(false);
		} else {
			server1Input.setDisable(true);
			server2Input.setDisable(true);
		}
		
		createDomainSection();
	}

	/**
	 * Must run after paramsContainer exists, since both the domain row and the domain checkbox are
	 * placed in it. Only one of domainInput and domainComboBox is created, chosen by
	 * REMOTE_SIGNATURE_MULTIPLE_DOMAINS.
	 */
	private void createDomainSection() {
		domainContainer = new DivContainer("settings_firma_remota_params_domain_container", paramsContainer, view);
		domainContainer.addClass("settings_inputText_container");
		
		domainLabel = new DivContainer("settings_firma_remota_params_domain_label", domainContainer, view);
		domainLabel.setInnerHTML(i18n.get("settings_remote_signature_domain"));
		domainLabel.addClass("settings_inputText_label");
		
		// Any value other than "false", not only "true", selects the combo box.
		// setupDomainHandlers and writeProperties re-read this property, and they rely on it still
		// having the value seen here.
		if (ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAINS, "false").equals("false")) {
			domainInput = new TextInput("settings_firma_remota_params_domain", domainContainer, view);
			domainInput.addClass("cg-textInput");
			domainInput.addClass("settings_textBox_halfbox_long");
			domainInput.setDisable(true);
		} else {
			domainComboBox = new CGComboBox<>("settings_firma_remota_params_domain_multiple", domainContainer, view, "settings_firma_remota_params_domain_multiple_body");
			domainComboBox.addComboBoxClass("settings_firma_remota_params_domain_multiple");
	        // "firma" is always the first option and the fallback choice, which is why "firma"
	        // tokens from the list are skipped below.
	        domainComboBox.addOption("firma", "firma", "settings_firma_remota_params_domain_multiple_firma_option");
	        String domainList = "";
	        if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST, "").isEmpty()) {
	        	domainList = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST, "");
	        }
	        
			// Entries are added only if the list is not empty. Both "abc" and "abc;" add abc.
			// "firma" tokens are skipped, and option ids count only the added entries.
			if (!domainList.isEmpty()) {
				int j = 0;
				for (String str : domainList.split(";")) {
					if (str.equals("firma")) {
						continue;
					}
					domainComboBox.addOption(str, str, "settings_firma_remota_params_domain_multiple_option" + j, "cg-combobox-items-with-bottom-UTC");
					j++;
				}
			}
			// The combo starts on "firma" and disabled. setupDomainHandlers enables it and may
			// change the choice when a custom domain is enabled.
			domainComboBox.setSelected("firma");
			domainComboBox.setDisabled(true);
		}
		
		domainCheckbox = new CGCheckBox("settings_firma_remota_params_domain_checkbox", paramsContainer, view, i18n.get("settings_remote_signature_specify_domain"));
		domainCheckbox.addClass("firma_remota_checkbox");
		domainCheckbox.addCbInnerDivClass("firma_remota_checkbox_innerDiv");
		
		setupDomainHandlers();
	}

	/**
	 * Needs domainCheckbox and whichever domain widget createDomainSection built. Both branches
	 * follow the same order: register onChange, call the shared checkbox helper, then apply the
	 * stored CUSTOM_DOMAIN_ENABLED state.
	 */
	private void setupDomainHandlers() {
		if ("false".equals(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAINS, "false"))) {
			// The input first shows the stored domain even while disabled. Only toggling the
			// checkbox forces "firma" or the construction-time domain into it.
			domainInput.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, ""));
			domainCheckbox.onChange(() -> {
				if (domainCheckbox.isChecked()) {
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "true", ClientProperties.Priority.USER);
					domainInput.setDisable(false);
					// Re-enabling restores the domain read at construction if it was non-empty,
					// else "firma".
					if (initialDomain != null && !initialDomain.isEmpty()) {
						domainInput.setText(initialDomain);
					} else {
						domainInput.setText("firma");
					}
				} else {
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "false", ClientProperties.Priority.USER);
					domainInput.setDisable(true);
					domainInput.setText("firma");
				}
			});
			
			SettingsUtils.changeDefaultTrueOrFalseCheckboxHandler(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, domainCheckbox, "true");
			
			// CUSTOM_DOMAIN_ENABLED defaults to "false", so the input is enabled only when it is
			// explicitly "true". A stored empty domain is shown as "firma".
			if ("true".equals(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "false"))) {
				domainInput.setDisable(false);
				if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma").isEmpty()) {
					domainInput.setText(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
				} else {
					domainInput.setText("firma");
				}
			}
		} else {
			// Here the checkbox only enables or disables the combo box. Its selection is left as
			// it is.
			domainCheckbox.onChange(() -> {
				if (domainCheckbox.isChecked()) {
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "true", ClientProperties.Priority.USER);
					domainComboBox.setDisabled(false);
				} else {
					ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "false", ClientProperties.Priority.USER);
					domainComboBox.setDisabled(true);
				}
			});
			
			SettingsUtils.changeDefaultTrueOrFalseCheckboxHandler(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, domainCheckbox, "true");
			
			if ("true".equals(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED, "false"))) {
				domainComboBox.setDisabled(false);
				if (!ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "").isEmpty()) {
					// The stored domain is selected only if it is one of the combo's values.
					// Otherwise, or when it is empty, "firma" is selected, so a domain missing
					// from the list cannot be picked.
					if (domainComboBox.getValues().contains(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"))) {
						domainComboBox.setSelected(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma"));
					} else {
						domainComboBox.setSelected("firma");
					}
				} else {
					domainComboBox.setSelected("firma");
				}
			}
		}
	}
	
	/**
	 * Splits the stored list on ";" and skips empty tokens, so "abc;;xyz;" yields abc and xyz.
	 * Duplicates are not filtered here, and the list is handed to the handler in a single addAll
	 * call.
	 */
	private void loadUsers() {
		String userList = ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_USERLIST, "");
		List<String> users = new ArrayList<>();
		for(String token : userList.split(";")) {
			if (!token.isEmpty()) {
				users.add(token);
			}
		}
		remoteUsersHandler.addAll(users);
	}
	
	@Override
	protected void writeProperties() {
		ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, server1Input.getText(), ClientProperties.Priority.USER);
		ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_SERVER_2, server2Input.getText(), ClientProperties.Priority.USER);
		
		if ("false".equals(ClientProperties.getInstance().get(ServerProperties.REMOTE_SIGNATURE_MULTIPLE_DOMAINS, "false"))) {
			// In single-domain mode an empty input is turned back into "firma" and the
			// custom-domain checkbox is unchecked before saving, so an empty domain is never
			// stored. In multi-domain mode the combo's current choice is stored as it is.
			if (domainInput.getText().isEmpty()) {
	        	domainCheckbox.uncheck(true);
	        	domainInput.setText("firma");
	        }
			ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, domainInput.getText(), ClientProperties.Priority.USER);
		} else {
			ClientProperties.getInstance().set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, domainComboBox.getSelectedValue(), ClientProperties.Priority.USER);
		}
	}
}
