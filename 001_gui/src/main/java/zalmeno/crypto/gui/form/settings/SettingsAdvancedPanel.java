/*
 * Builds the advanced settings box that chooses the logging level and sends the log. The
 * constructor creates one container under the parent. Inside it go a header, three radios for off,
 * INFO and DEBUG, a send button and its description. It then preselects a radio and sets the
 * button's state from the stored LOG_LEVEL, and only after that attaches the change handlers that
 * write the level back.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.actalis.vol.utils.Constants;

import java.io.IOException;

public class SettingsAdvancedPanel extends SettingsPanel {
    /**
     * Shared by the whole class; it is handed to GUIUtils.saveCryptLog and also records a failed
     * send.
     */
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    private DivContainer loggerContainer;
    private DivContainer loggerHeader;
    private CGRadioButton loggerOffRadio;
    private CGRadioButton loggerInfoRadio;
    private CGRadioButton loggerDebugRadio;
    private Button sendLoggerButton;
    private DivContainer sendLoggerDescription;
    /**
     * Assigned as the last step of the constructor; the handlers above use the constructor
     * parameter, not this field.
     */
    private final DivContainer notice;

    public SettingsAdvancedPanel(DOMElement parent, View view, DivContainer notice) {
        super(parent, view);

        // Every element below is a child of this container, which is attached to the parent held
        // by SettingsPanel.
        loggerContainer = new DivContainer("settings_avanzate_logger_container", this.parent, this.view);

        loggerHeader = new DivContainer("settings_avanzate_logger_header", loggerContainer, view);
        loggerHeader.setInnerHTML(i18n.get("settings_advancedpanel_logger"));
        loggerHeader.addClass("settings_box_header");

        // The three radios pass the same last string, as each radio set in the other settings
        // panels does.
        loggerOffRadio = new CGRadioButton("settings_avanzate_logger_spento", loggerContainer, view, i18n.get("settings_advancedpanel_logger_off"), "settings_avanzate_logger");
        loggerOffRadio.addClass("settings_radio_buttons");
        loggerInfoRadio = new CGRadioButton("settings_avanzate_logger_standard", loggerContainer, view, i18n.get("settings_advancedpanel_logger_info"), "settings_avanzate_logger");
        loggerInfoRadio.addClass("settings_radio_buttons");
        loggerDebugRadio = new CGRadioButton("settings_avanzate_logger_debug", loggerContainer, view, i18n.get("settings_advancedpanel_logger_debug"), "settings_avanzate_logger");
        loggerDebugRadio.addClass("settings_radio_buttons");
        // The label reaches the button through a supplier rather than as a plain string.
        sendLoggerButton = new Button("settings_avanzate_send_logger_button", loggerContainer, view, () -> i18n.get("settings_advancedpanel_logger_send_logger_button"));
        sendLoggerButton.addClass("cg-button-secondary");
        sendLoggerButton.addClass("settings_avanzate_send_logger_button");
        // Disabled up front; the level check below decides whether it becomes enabled.
        sendLoggerButton.setDisable(true);
        sendLoggerDescription = new DivContainer("settings_avanzate_send_logger_description", loggerContainer, view);
        sendLoggerDescription.setInnerHTML(i18n.get("settings_advancedpanel_logger_send_logger_description"));
        sendLoggerDescription.addClass("settings_avanzate_send_logger_description");
        // The send click runs GUIUtils.saveCryptLog with this view. An IOException is caught and
        // logged at error level, so it does not propagate out of the handler.
        sendLoggerButton.onClick(event -> {
            try {
                GUIUtils.saveCryptLog(logger, view);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        });

        // The level is read with NONE as the default and compared by exact, case-sensitive name. A
        // missing value, NONE, or text such as "info" all fall through to the off branch.
        if (LoggerLevel.INFO.name().equals(ClientProperties.getInstance().get(UserProperties.LOG_LEVEL, LoggerLevel.NONE.name()))) {
            loggerInfoRadio.check(false);
            sendLoggerButton.setDisable(false);
        } else if (LoggerLevel.DEBUG.name().equals(ClientProperties.getInstance().get(UserProperties.LOG_LEVEL, LoggerLevel.NONE.name()))) {
            loggerDebugRadio.check(false);
            sendLoggerButton.setDisable(false);
        } else {
            loggerOffRadio.check(false);
            sendLoggerButton.setDisable(true);
        }

        // Each choice shows the given notice and stores the level with USER priority. Sending
        // stays enabled only while INFO or DEBUG is stored.
        loggerDebugRadio.onChange(() -> {
            notice.setVisible(true);
            ClientProperties.getInstance().set(UserProperties.LOG_LEVEL, LoggerLevel.DEBUG.name(), ClientProperties.Priority.USER);
            sendLoggerButton.setDisable(false);
        });
        loggerInfoRadio.onChange(() -> {
            notice.setVisible(true);
            ClientProperties.getInstance().set(UserProperties.LOG_LEVEL, LoggerLevel.INFO.name(), ClientProperties.Priority.USER);
            sendLoggerButton.setDisable(false);
        });
        loggerOffRadio.onChange(() -> {
            notice.setVisible(true);
            ClientProperties.getInstance().set(UserProperties.LOG_LEVEL, LoggerLevel.NONE.name(), ClientProperties.Priority.USER);
            sendLoggerButton.setDisable(true);
        });
        this.notice = notice;
    }
}
