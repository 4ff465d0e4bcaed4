package zalmeno.crypto.gui.utils.guielements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

/**
 * Title bar drawn at the top of a panel, an alert or the main window: title text, optional
 * minimise and maximise buttons (they act on the window) and an exit button that calls the exit
 * listener. The main window's bar (getMenuBarBuilder) also holds the menu entries.
 */
public class CGMenuBar {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private final DivContainer bar;
	private final DivContainer title;
	private final Map<String, DivContainer> entries = new LinkedHashMap<>();

	/** Builder of the bar of panels and alerts; every setter returns the builder. */
	public static MinimalMenuBarBuilder getMinimalMenuBarBuilder() {
		return new MinimalMenuBarBuilder();
	}

	/** Builder of the main window's bar: the minimal bar plus menu entries. */
	public static MenuBarBuilder getMenuBarBuilder() {
		return new MenuBarBuilder();
	}

	public static class MinimalMenuBarBuilder {
		String appTitle = "";
		boolean maximizable;
		boolean minimizable;
		DOMElement parent;
		View view;
		Listener<Event> onExitClick;
		/** Menu entries (id, label) and their actions; only the main window's builder adds some. */
		final List<String[]> entries = new ArrayList<>();
		final Map<String, Runnable> actions = new LinkedHashMap<>();

		MinimalMenuBarBuilder() {
		}

		public MinimalMenuBarBuilder setAppTitle(String appTitle) {
			this.appTitle = appTitle == null ? "" : appTitle;
			return this;
		}

		public MinimalMenuBarBuilder setIsMaximizable(boolean maximizable) {
			this.maximizable = maximizable;
			return this;
		}

		public MinimalMenuBarBuilder setIsMinimizable(boolean minimizable) {
			this.minimizable = minimizable;
			return this;
		}

		public MinimalMenuBarBuilder setParent(DOMElement parent) {
			this.parent = parent;
			return this;
		}

		public MinimalMenuBarBuilder setView(View view) {
			this.view = view;
			return this;
		}

		public MinimalMenuBarBuilder setOnExitClick(Listener<Event> onExitClick) {
			this.onExitClick = onExitClick;
			return this;
		}

		public CGMenuBar build() {
			return new CGMenuBar(this);
		}
	}

	public static class MenuBarBuilder extends MinimalMenuBarBuilder {

		MenuBarBuilder() {
		}

		/** Adds a menu entry (shown in the order added); the action runs on click. */
		public MenuBarBuilder addEntry(String entryId, String label, Runnable onClick) {
			entries.add(new String[] { entryId, label });
			actions.put(entryId, onClick);
			return this;
		}
	}

	private CGMenuBar(MinimalMenuBarBuilder b) {
		View view = b.view;
		String id = "cg_menuBar_" + COUNTER.incrementAndGet();
		bar = new DivContainer(id, b.parent, view);
		bar.addClass("cg-menuBar");
		title = new DivContainer(id + "_title", bar, view);
		title.addClass("cg-menuBar-title");
		title.setInnerHTML(b.appTitle);

		List<String[]> list = b.entries;
		if (!list.isEmpty()) {
			DivContainer menu = new DivContainer(id + "_entries", bar, view);
			menu.addClass("cg-menuBar-entries");
			for (String[] entry : list) {
				DivContainer item = new DivContainer(entry[0], menu, view);
				item.addClass("cg-menuBar-entry");
				item.setInnerHTML(entry[1]);
				Runnable action = b.actions.get(entry[0]);
				item.onClick(event -> {
					if (action != null) {
						action.run();
					}
				});
				entries.put(entry[0], item);
			}
		} else {
			bar.addClass("cg-menuBar-minimal");
		}

		DivContainer buttons = new DivContainer(id + "_buttons", bar, view);
		buttons.addClass("cg-menuBar-buttons");
		if (b.minimizable) {
			DivContainer minimize = new DivContainer(id + "_minimize", buttons, view);
			minimize.addClass("cg-menuBar-button");
			minimize.setInnerHTML("&#x2013;");
			minimize.onClick(event -> withWindow(shell -> shell.setMinimized(true)));
		}
		if (b.maximizable) {
			DivContainer maximize = new DivContainer(id + "_maximize", buttons, view);
			maximize.addClass("cg-menuBar-button");
			maximize.setInnerHTML("&#x25A1;");
			maximize.onClick(event -> withWindow(shell -> shell.setMaximized(!shell.getMaximized())));
		}
		DivContainer exit = new DivContainer(id + "_exit", buttons, view);
		exit.addClass("cg-menuBar-button");
		exit.addClass("cg-menuBar-exit");
		exit.setInnerHTML("&#x2715;");
		if (b.onExitClick != null) {
			exit.onClick(b.onExitClick);
		}
		// The bar goes to the top of its parent, also when the panel built other children first.
		view.execute("(function(){var e=document.getElementById('" + id + "');"
				+ "if(e&&e.parentNode){e.parentNode.insertBefore(e,e.parentNode.firstChild);}})();");
	}

	/** Listener callbacks run on the UI thread, where the window clicked is the active shell. */
	private static void withWindow(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		Shell shell = display == null ? null : display.getActiveShell();
		if (shell != null && !shell.isDisposed()) {
			action.accept(shell);
		}
	}

	/** Removes the bar from the page (and its listeners with it). */
	public void close() {
		bar.remove();
	}

	public void setTitle(String text) {
		title.setInnerHTML(text == null ? "" : text);
	}

	public void setEntryVisible(String entryId, boolean visible) {
		DivContainer entry = entries.get(entryId);
		if (entry != null) {
			entry.setVisible(visible);
		}
	}

	/** Marks the entry whose screen is shown (null: none). */
	public void setSelectedEntry(String entryId) {
		for (Map.Entry<String, DivContainer> e : entries.entrySet()) {
			if (e.getKey().equals(entryId)) {
				e.getValue().addClass("cg-menuBar-entry-selected");
			} else {
				e.getValue().removeClass("cg-menuBar-entry-selected");
			}
		}
	}
}
