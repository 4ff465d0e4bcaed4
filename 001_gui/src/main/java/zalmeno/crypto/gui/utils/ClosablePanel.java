package zalmeno.crypto.gui.utils;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

/**
 * Base of the panels drawn inside a container (overlays, modal steps). close() runs closeInternal()
 * (where the subclass releases its menu bar, listeners or DOM) and then the onClose callback.
 */
public abstract class ClosablePanel {

	/** Run by close() after closeInternal(); subclasses may read or replace it. */
	protected Runnable onClose;

	/** Key listener that closes the panel on Escape; registered with onKeyPress by subclasses. */
	protected final Listener<Event> closeOnEsc = event -> {
		if (event != null && "27".equals(event.getKeyCode())) {
			close();
		}
	};

	protected ClosablePanel() {
	}

	public void close() {
		closeInternal();
		if (onClose != null) {
			onClose.run();
		}
	}

	public void onClose(Runnable onClose) {
		this.onClose = onClose;
	}

	protected abstract void closeInternal();
}
