package zalmeno.crypto.gui.utils.guielements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zalmeno.desktop.JsUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

/**
 * Styled drop-down: a box showing the selected label and a list of options (value of type T, label
 * HTML, DOM id). The list opens under the box on a click (page functions cgComboToggle/cgComboClose
 * of the theme script); it is placed with fixed positioning, so containers with hidden overflow do
 * not clip it; so bodyId (the page element the callers name as the list's anchor) is not needed
 * for placing it.
 */
public class CGComboBox<T> extends DivContainer {

	private final class Option {
		final T value;
		final String label;
		final DivContainer element;

		Option(T value, String label, DivContainer element) {
			this.value = value;
			this.label = label;
			this.element = element;
		}
	}

	private final DivContainer selectedBox;
	private final DivContainer items;
	private final List<Option> options = new ArrayList<>();
	private Option selected;
	private Runnable onChange;
	private boolean disabled = false;

	public CGComboBox(String id, DOMElement parent, View view, String bodyId) {
		this(id, parent, view, bodyId, null);
	}

	public CGComboBox(String id, DOMElement parent, View view, String bodyId, String itemsCssClass) {
		super(id, parent, view);
		addClass("cg-combobox");
		selectedBox = new DivContainer(id + "_selected", this, view);
		selectedBox.addClass("cg-combobox-selected");
		selectedBox.onClick(event -> {
			if (!disabled) {
				view.execute("cgComboToggle(\"" + JsUtils.escapeJs(id) + "\");");
			}
		});
		items = new DivContainer(id + "_items", this, view);
		items.addClass("cg-combobox-items");
		if (itemsCssClass != null) {
			items.addClass(itemsCssClass);
		}
	}

	public void addComboBoxClass(String cssClass) {
		addClass(cssClass);
	}

	/** The selected-value box gets this class instead of its default one. */
	public void replaceSelectedComboboxClass(String cssClass) {
		selectedBox.removeClass("cg-combobox-selected");
		selectedBox.addClass(cssClass);
	}

	/** One handler, run whenever a selection is made (by the user, setSelected or selectFirst). */
	public void onChange(Runnable onChange) {
		this.onChange = onChange;
	}

	public synchronized void addOption(T value, String label, String optionId) {
		addOption(value, label, optionId, null);
	}

	public synchronized void addOption(T value, String label, String optionId, String itemCssClass) {
		DivContainer element = new DivContainer(optionId, items, view);
		element.addClass("cg-combobox-item");
		if (itemCssClass != null) {
			element.addClass(itemCssClass);
		}
		element.setInnerHTML(label == null ? "" : label);
		Option option = new Option(value, label, element);
		element.onClick(event -> {
			view.execute("cgComboClose(\"" + JsUtils.escapeJs(id) + "\");");
			if (!disabled) {
				select(option, true);
			}
		});
		options.add(option);
	}

	public synchronized void removeAllOptions() {
		for (Option option : options) {
			option.element.remove();
		}
		options.clear();
		select(null, false);
	}

	/** Removes every option with that value; a removed selection moves silently to the first option left. */
	public synchronized void removeOptionsByValue(T value) {
		List<Option> toRemove = new ArrayList<>();
		for (Option option : options) {
			if (Objects.equals(option.value, value)) {
				toRemove.add(option);
			}
		}
		for (Option option : toRemove) {
			option.element.remove();
			options.remove(option);
		}
		if (selected != null && toRemove.contains(selected)) {
			select(options.isEmpty() ? null : options.get(0), false);
		}
	}

	/**
	 * Selects the first option. True only when the selection changed (and the change handler ran);
	 * false with no options or when the first one was already selected.
	 */
	public boolean selectFirst() {
		Option first;
		synchronized (this) {
			if (options.isEmpty() || options.get(0) == selected) {
				return false;
			}
			first = options.get(0);
		}
		select(first, true);
		return true;
	}

	/** Selects the first option with that value and runs the change handler (also when it was already selected); an unknown value changes nothing. */
	public void setSelected(T value) {
		Option match = null;
		synchronized (this) {
			for (Option option : options) {
				if (Objects.equals(option.value, value)) {
					match = option;
					break;
				}
			}
		}
		if (match != null) {
			select(match, true);
		}
	}

	/** Null when nothing is selected. */
	public synchronized T getSelectedValue() {
		return selected == null ? null : selected.value;
	}

	public synchronized List<T> getValues() {
		List<T> values = new ArrayList<>();
		for (Option option : options) {
			values.add(option.value);
		}
		return values;
	}

	public synchronized List<String> getOptionIDs() {
		List<String> ids = new ArrayList<>();
		for (Option option : options) {
			ids.add(option.element.getId());
		}
		return ids;
	}

	/** Greys the box out; the list does not open and no selection is made while disabled. */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		if (disabled) {
			addClass("cg-combobox-disabled");
			view.execute("cgComboClose(\"" + JsUtils.escapeJs(id) + "\");");
		} else {
			removeClass("cg-combobox-disabled");
		}
	}

	private void select(Option option, boolean notify) {
		synchronized (this) {
			if (selected != null) {
				selected.element.removeClass("cg-combobox-item-selected");
			}
			selected = option;
			if (option != null) {
				option.element.addClass("cg-combobox-item-selected");
				selectedBox.setInnerHTML(option.label == null ? "" : option.label);
			} else {
				selectedBox.setInnerHTML("");
			}
		}
		// Outside the lock: handlers call back into this box and into the view.
		if (notify && onChange != null) {
			onChange.run();
		}
	}
}
