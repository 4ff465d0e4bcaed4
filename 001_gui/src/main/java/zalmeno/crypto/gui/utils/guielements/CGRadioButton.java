package zalmeno.crypto.gui.utils.guielements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Checkbox;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Label;
import zalmeno.desktop.dom.SpanContainer;

/**
 * Styled radio button, built like CGCheckBox: a label (this element) holding an inner div with the
 * caption HTML (id + "_innerDiv"), the native radio input (name = group) and a checkmark span.
 * Radios of one group in one view are exclusive. The change handler runs on every change of this
 * radio, checked or unchecked: when one radio of the group becomes checked, the handlers of the
 * radio it replaces run first, then its own.
 */
public class CGRadioButton extends Label {

	/** Members per view and group name; a radio rebuilt with the same id replaces the old one. */
	private static final Map<View, Map<String, List<CGRadioButton>>> GROUPS = new WeakHashMap<>();

	private final Checkbox radio;
	private final List<CGRadioButton> group;
	private Runnable changeHandler;
	/** Last state known to Java, to tell which radio a new check replaces. */
	private boolean checked = false;

	private final Listener<Event> changeListener = event -> changed();

	public CGRadioButton(String id, DOMElement parent, View view, String labelHtml, String groupName) {
		super(id, parent, view);
		addClass("cg-radio");

		DivContainer innerDiv = new DivContainer(id + "_innerDiv", this, view);
		innerDiv.setInnerHTML(labelHtml);
		innerDiv.addClass("cbInnerDiv");

		radio = new Checkbox(id + "_cg-radio_default", this, view);
		radio.setAttribute("type", "radio");
		radio.setAttribute("name", groupName);
		radio.onChange(changeListener);

		SpanContainer checkmark = new SpanContainer(id + "_cg-radio_checkmark", this, view);
		checkmark.addClass("cg-radio-checkmark");

		synchronized (GROUPS) {
			group = GROUPS.computeIfAbsent(view, v -> new HashMap<>()).computeIfAbsent(groupName, g -> new ArrayList<>());
			group.removeIf(member -> member.getId().equals(id));
			group.add(this);
		}
	}

	/** One handler; a later call replaces it. */
	public void onChange(Runnable handler) {
		this.changeHandler = handler;
	}

	/** The state the page shows. */
	public boolean isChecked() {
		return radio.isChecked();
	}

	/**
	 * Checks this radio (the page unchecks the others of the group). With notify the change
	 * handlers run as for a click; without, nothing runs.
	 */
	public void check(boolean notify) {
		if (notify) {
			radio.check(true);
			return;
		}
		radio.check(false);
		for (CGRadioButton other : members()) {
			other.checked = other == this;
		}
	}

	private void changed() {
		boolean now = radio.isChecked();
		checked = now;
		if (now) {
			for (CGRadioButton other : members()) {
				if (other != this && other.checked) {
					other.checked = false;
					other.runHandler();
				}
			}
		}
		runHandler();
	}

	private List<CGRadioButton> members() {
		synchronized (GROUPS) {
			return new ArrayList<>(group);
		}
	}

	private void runHandler() {
		if (changeHandler != null) {
			changeHandler.run();
		}
	}
}
