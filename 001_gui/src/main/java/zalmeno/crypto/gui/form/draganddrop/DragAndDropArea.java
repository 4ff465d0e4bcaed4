package zalmeno.crypto.gui.form.draganddrop;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

/**
 * Drop zone of the Encrypt, Sign and Time-stamp forms: a text line and a browse button (label
 * "drag_drop_area__button" of the theme bundle unless setButtonText changes it). A click anywhere
 * on the zone runs the click action; files dropped on the window reach the drop listener, which the
 * zone installs on the controller together with drag enter/leave handlers that highlight it.
 */
public class DragAndDropArea {

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	private static final String[] STYLES = { "cg-dragAndDropArea-load", "cg-dragAndDropArea-signatureLike",
			"cg-dragAndDropArea-encryptPanel" };

	private final DivContainer area;
	private final Button button;
	private final BaseController controller;
	private String buttonText = i18n.get("drag_drop_area__button");
	private Runnable onClick;
	private volatile boolean disabled = false;

	public DragAndDropArea(String parentId, View view, BaseController controller, String text) {
		this(new DivContainer(parentId + "_dragAndDropArea", parentId, view), controller, text, view);
	}

	public DragAndDropArea(DOMElement parent, View view, BaseController controller, String text) {
		this(new DivContainer(parent.getId() + "_dragAndDropArea", parent, view), controller, text, view);
	}

	private DragAndDropArea(DivContainer area, BaseController controller, String text, View view) {
		this.area = area;
		this.controller = controller;
		area.addClass("cg-dragAndDropArea");
		area.addClass(STYLES[0]);
		Paragraph line = new Paragraph(area.getId() + "_text", area, view, () -> text);
		line.addClass("cg-dragAndDropArea-text");
		button = new Button(area.getId() + "_button", area, view, () -> buttonText);
		button.addClass("cg-button-secondary");
		button.addClass("cg-dragAndDropArea-button");
		area.onClick(event -> {
			if (!disabled && onClick != null) {
				onClick.run();
			}
		});
		controller.setOnDragEnter(() -> {
			if (!disabled) {
				area.addClass("cg-dragAndDropArea-over");
			}
		});
		controller.setOnDragLeave(() -> area.removeClass("cg-dragAndDropArea-over"));
	}

	public void onClickEvent(Runnable onClick) {
		this.onClick = onClick;
	}

	/** The listener gets the drop event (getFileList() may be null); ignored while disabled. */
	public void onDropEvent(Listener<Event> onDrop) {
		controller.setDropListener(event -> {
			area.removeClass("cg-dragAndDropArea-over");
			if (!disabled && onDrop != null) {
				onDrop.notify(event);
			}
		});
	}

	/** Large look of the empty form. */
	public void setLoadStyle() {
		style(0);
	}

	/** Compact bar once the file table is shown. */
	public void setSignatureLikeStyle() {
		style(1);
	}

	/** Look inside the encrypt operation panel's certificate column. */
	public void setEncryptPanelStyle() {
		style(2);
	}

	public void setButtonText(String text) {
		buttonText = text == null ? "" : text;
		button.setInnerHTML(buttonText);
	}

	public void setVisible(boolean visible) {
		area.setVisible(visible);
	}

	/** While disabled clicks and drops do nothing. */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		if (disabled) {
			area.addClass("cg-dragAndDropArea-disabled");
		} else {
			area.removeClass("cg-dragAndDropArea-disabled");
		}
	}

	private void style(int index) {
		for (int i = 0; i < STYLES.length; i++) {
			if (i != index) {
				area.removeClass(STYLES[i]);
			}
		}
		area.addClass(STYLES[index]);
	}
}
