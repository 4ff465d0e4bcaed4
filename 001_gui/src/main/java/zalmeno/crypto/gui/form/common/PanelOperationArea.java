/*
 * Builds a panel's operation bar as DOM elements under a parent id: a same-folder checkbox, a
 * change-folder button, a text area that shows the destination folder with a tooltip on overflow,
 * and cancel and next buttons. Clicks and checkbox changes call the Runnables passed in, while the
 * checkbox itself hides the folder controls when checked and shows them when unchecked. The
 * destination label follows an observable folder value. After construction, the public methods
 * switch the width of the text area and the visibility of single parts.
 */
package zalmeno.crypto.gui.form.common;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import org.apache.commons.text.StringEscapeUtils;

public class PanelOperationArea {

    // =========================================================================
    // FINAL FIELDS
    // =========================================================================

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    // =========================================================================
    // NON-FINAL FIELDS
    // =========================================================================

    private CGCheckBox sameFolderCheckBox;
    private Button changeFolderButton;
    private DivContainer textContainer;
    /**
     * Second line of the text area; it starts empty and receives the escaped destination path from
     * the folder listener.
     */
    Paragraph destinationFolderLabel;
    private Button cancelButton;
    private Button nextButton;
    /**
     * Wraps the checkbox so it can be hidden as a whole by hideSameFolderCBContainer.
     */
    private DivContainer sameFolderCBContainer;

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================

    public PanelOperationArea(DOMElement parent, View view,
            ObservableObject<String> destinationFolder,
            Runnable sameFolderChecked,
            Runnable sameFolderUnchecked,
            Runnable onChangeFolderClicked,
            Runnable onCancelClicked,
            Runnable onNextClicked,
            String nextButtonText) {
        // Delegates with the parent's id, so both constructors build the same elements.
        this(parent.getId(),
                view,
                destinationFolder,
                sameFolderChecked,
                sameFolderUnchecked,
                onChangeFolderClicked,
                onCancelClicked,
                onNextClicked,
                nextButtonText);
    }

    public PanelOperationArea(String parentId, View view,
            ObservableObject<String> destinationFolder,
            Runnable sameFolderChecked,
            Runnable sameFolderUnchecked,
            Runnable onChangeFolderClicked,
            Runnable onCancelClicked,
            Runnable onNextClicked,
            String nextButtonText) {

        // Every element id ends with the parent id, so bars built under different parents get
        // distinct ids; for parent "main" the container is "cg_panel_operationContainer_main".
        DivContainer operationContainer = new DivContainer("cg_panel_operationContainer_" + parentId, parentId, view);
        operationContainer.addClass("cg_panel_operationContainer");

        DivContainer dummy = new DivContainer("cg_panel_operationContainer_dummy" + parentId, operationContainer,
                view);
        dummy.addClass("dummy");

        sameFolderCBContainer = new DivContainer("cg_panel_sameFolder_cb_container_" + parentId,
                operationContainer, view);
        sameFolderCBContainer.addClass("cg_panel_sameFolder_cb_container");

        sameFolderCheckBox = new CGCheckBox(
                "cg_panel_sameFolder_cb_" + parentId,
                sameFolderCBContainer,
                view,
                i18n.get("crypto_gui__save_in_source_folder"));
        // This handler reads changeFolderButton and textContainer, which are assigned further
        // down, so it relies on not being run until the constructor has created them. Each branch
        // styles the label and sets the folder controls' visibility before calling the caller's
        // Runnable.
        sameFolderCheckBox.onChange(() -> {
            if (sameFolderCheckBox.isChecked()) {
                sameFolderCheckBox.addCbLabelClass("cg_panel_sameFolder_cb_selected");
                changeFolderButton.setVisible(false);
                textContainer.setVisible(false);
                sameFolderChecked.run();
            } else {
                sameFolderCheckBox.removeCbLabelClass("cg_panel_sameFolder_cb_selected");
                changeFolderButton.setVisible(true);
                textContainer.setVisible(true);
                sameFolderUnchecked.run();
            }
        });

        changeFolderButton = new Button(
                "cg_panel_changeFolder_" + parentId,
                operationContainer,
                view,
                () -> i18n.get("crypto_gui__button__change_folder"));
        changeFolderButton.addClass("cg-button-secondary");
        changeFolderButton.addClass("cg_panel_changeFolder");
        // Each button only forwards the click to the caller's Runnable; the event itself is not
        // passed on.
        changeFolderButton.onClick(event -> onChangeFolderClicked.run());

        textContainer = new DivContainer("cg_panel_textContainer_" + parentId, operationContainer, view);
        textContainer.addClass("cg_panel_textContainer");

        // The first line is a fixed translated caption above the path.
        new Paragraph("cg_panel_firstline_" + parentId, textContainer, view,
                () -> i18n.get("crypto_gui__button__change_folder__label"));

        destinationFolderLabel = new Paragraph("cg_panel_secondLine_" + parentId, textContainer, view,
                () -> "");
        destinationFolderLabel.addClass("cg_panel_destinationFolderLabel");
        SpanContainer tooltipContainer = new SpanContainer("cg_panel_textContainer_tooltip_container_" + parentId, textContainer,
                view);
        CGTooltip tooltip = new CGTooltip("cg_panel_secondLine_tooltip_" + parentId, tooltipContainer, view,
                () -> "");
        tooltip.addClass("cg_panel_secondLine_tooltip");
        // The label and tooltip ids are written into the JavaScript as string literals. On
        // mouseover, the page function showCGTooltipIfOverflow receives both ids, and on
        // mouseleave, hideCGTooltip receives the tooltip id.
        destinationFolderLabel.addJavascriptEventListener("mouseover",
                "function() {" +
                        "showCGTooltipIfOverflow(\"" +
                        destinationFolderLabel.getId() + "\", \"" +
                        tooltip.getId() + "\");" +
                        "}");
        destinationFolderLabel.addJavascriptEventListener("mouseleave",
                "function() {" +
                        "hideCGTooltip(\"" +
                        tooltip.getId() + "\");" +
                        "}");

        // Null values are ignored, so the label and tooltip keep the last path. The path is shown
        // as text, escaped, since folder names may hold HTML characters.
        destinationFolder.addListener(new ObservableListener<String>() {
            @Override
            protected final void run(String val) {
                if (val != null) {
                    destinationFolderLabel.setInnerHTML(StringEscapeUtils.escapeHtml4(val));
                    // The supplier captures this value, so the tooltip keeps showing it until the
                    // next non-null update.
                    tooltip.setContent(() -> StringEscapeUtils.escapeHtml4(val));
                }
            }
        });

        cancelButton = new Button(
                "cg_panel_cancel_" + parentId,
                operationContainer,
                view,
                () -> i18n.get("crypto_gui__cancel_uppercase"));
        cancelButton.addClass("cg-button-secondary");
        cancelButton.addClass("cg_panel_cancel");
        cancelButton.onClick(event -> onCancelClicked.run());
        // The cancel button starts hidden and appears only after showCancelButton.
        cancelButton.setVisible(false);

        nextButton = new Button(
                "cg_panel_next_" + parentId,
                operationContainer,
                view,
                () -> nextButtonText);
        nextButton.addClass("cg-button");
        nextButton.addClass("cg_panel_next");
        nextButton.onClick(event -> onNextClicked.run());

        // The check is exact and case sensitive: a stored value of "true" selects the source
        // folder at start, while "TRUE", "yes" or a missing key (read as "false") leave the box
        // unchecked.
        if ("true".equals(ClientProperties.getInstance().get(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER,
                "false"))) {
            setOutFolderSameAsSource();
        }
    }

    // =========================================================================
    // ACCESSOR
    // =========================================================================

    public void setOutFolderSameAsSource() {
        // Applies the same styling and hiding as the checked branch of the checkbox handler,
        // without itself calling sameFolderChecked.
        sameFolderCheckBox.check(false);
        sameFolderCheckBox.addCbLabelClass("cg_panel_sameFolder_cb_selected");
        changeFolderButton.setVisible(false);
        textContainer.setVisible(false);
    }

    public void setOutFolderLarger() {
        // Removing one width class before adding the other keeps only one of them on the
        // container; setOutFolderSmaller undoes this.
        textContainer.removeClass("cg_panel_textContainer");
        textContainer.addClass("cg_panel_textContainerLarge");
    }

    public void setOutFolderSmaller() {
        textContainer.removeClass("cg_panel_textContainerLarge");
        textContainer.addClass("cg_panel_textContainer");
    }

    public void hideSameFolderCBContainer() {
        // Hides the checkbox and its container; the folder button and text area keep their current
        // visibility.
        sameFolderCBContainer.setVisible(false);
    }

    public void showSameFolderCBContainer() {
        sameFolderCBContainer.setVisible(true);
    }

    public void hideNextButton() {
        nextButton.setVisible(false);
    }

    public void showNextButton() {
        nextButton.setVisible(true);
    }

    /**
     * A later uncheck of the same-folder box shows the button again, since the checkbox handler
     * sets its visibility.
     */
    public void hideChangeFolderButton() {
        changeFolderButton.setVisible(false);
    }

    public void showChangeFolderButton() {
        changeFolderButton.setVisible(true);
    }

    public void focusNextButton() {
        nextButton.focus();
    }

    public void showCancelButton() {
        cancelButton.setVisible(true);
    }

    public void hideCancelButton() {
        cancelButton.setVisible(false);
    }
}
