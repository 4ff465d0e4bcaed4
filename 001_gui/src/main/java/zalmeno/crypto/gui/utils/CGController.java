package zalmeno.crypto.gui.utils;

import java.lang.reflect.Field;
import java.util.List;

import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

/**
 * Controller of one form page embedded in the window of its parent controller (the main window).
 * The form is drawn by open(): its page body replaces the content of the window's element marked
 * data-cg-content (in the main window, the form's own container inside CONTENT_ID), its styles join
 * the document and documentOnLoad() runs once the body is in place. A CGController without a parent is a window of its own (the main
 * window), which builds its view itself.
 * <p>
 * Element ids of the window page every form may use: BODY_ID (the whole window), CONTENT_ID (the
 * form area) and OVERLAY_ID (host of the forms' step containers and modal panels, which cover the
 * whole window).
 */
public abstract class CGController extends BaseController {

	public static final String BODY_ID = "cg_body";
	public static final String CONTENT_ID = "cg_content";
	public static final String OVERLAY_ID = "cg_overlay";

	protected final BaseController parentController;
	private Runnable onCloseCallback;

	/*
	 * Drag and drop: the forms of a window share the window's drop handlers. A form keeps the
	 * handlers it sets (its drop zone's) and, while it is the window's active form, they are also
	 * the window's. The toolkit hands drops to the last form drawn, which reads them from the
	 * window through the getters below, so a drop always reaches the form on screen.
	 */
	private volatile Runnable dragEnter;
	private volatile Runnable dragLeave;
	private volatile Listener<Event> dropListener;
	private volatile CGController activeChild;

	protected CGController(String htmlPage, List<String> styles, BaseController parentController) {
		super(htmlPage, styles);
		this.parentController = parentController;
		this.view = viewOf(parentController);
	}

	/**
	 * Draws the form into its parent's window (called after the constructor, so that every field
	 * is set when documentOnLoad runs) and makes it the parent's active form.
	 */
	public void open() {
		CGController host = host();
		if (host != null) {
			host.activate(this);
		}
		new ViewBuilder(this).build();
	}

	/** Makes the child (already drawn) the form whose drop handlers the window uses; null for none. */
	protected void activate(CGController child) {
		activeChild = child;
		setOnDragEnter(child == null ? null : child.dragEnter);
		setOnDragLeave(child == null ? null : child.dragLeave);
		setDropListener(child == null ? null : child.dropListener);
	}

	@Override
	public Runnable getOnDragEnter() {
		CGController host = host();
		return host != null ? host.getOnDragEnter() : super.getOnDragEnter();
	}

	@Override
	public void setOnDragEnter(Runnable r) {
		CGController host = host();
		if (host == null) {
			super.setOnDragEnter(r);
			return;
		}
		dragEnter = r;
		if (host.activeChild == this) {
			host.setOnDragEnter(r);
		}
	}

	@Override
	public Runnable getOnDragLeave() {
		CGController host = host();
		return host != null ? host.getOnDragLeave() : super.getOnDragLeave();
	}

	@Override
	public void setOnDragLeave(Runnable r) {
		CGController host = host();
		if (host == null) {
			super.setOnDragLeave(r);
			return;
		}
		dragLeave = r;
		if (host.activeChild == this) {
			host.setOnDragLeave(r);
		}
	}

	@Override
	public Listener<Event> getDropListener() {
		CGController host = host();
		return host != null ? host.getDropListener() : super.getDropListener();
	}

	@Override
	public void setDropListener(Listener<Event> l) {
		CGController host = host();
		if (host == null) {
			super.setDropListener(l);
			return;
		}
		dropListener = l;
		if (host.activeChild == this) {
			host.setDropListener(l);
		}
	}

	private CGController host() {
		return parentController instanceof CGController ? (CGController) parentController : null;
	}

	/** Re-applies texts and state; the forms' implementations may be empty. */
	public abstract void refresh();

	/** Id of the element that spans the whole window (true) or of the form area (false). */
	public String getBodyId(boolean wholeWindow) {
		return wholeWindow ? BODY_ID : CONTENT_ID;
	}

	/** Shows a title for the form in its host: the parent's title bar, or the window title. */
	public void setTitle(String title) {
		if (parentController instanceof CGController) {
			((CGController) parentController).setTitle(title);
		} else if (view != null) {
			view.setTitle(title);
		}
	}

	/** Callback run by remove(), when the host takes the form away. */
	public void onClose(Runnable onClose) {
		this.onCloseCallback = onClose;
	}

	/** Called by the host before another screen replaces the form. */
	public void remove() {
		if (onCloseCallback != null) {
			onCloseCallback.run();
		}
	}

	/** The view of the parent controller (the toolkit keeps it in a protected field). */
	private static View viewOf(BaseController parent) {
		if (parent == null) {
			return null;
		}
		if (parent instanceof CGController) {
			return ((CGController) parent).view;
		}
		try {
			Field field = BaseController.class.getDeclaredField("view");
			field.setAccessible(true);
			return (View) field.get(parent);
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.error("Cannot reach the view of " + parent.getClass().getName(), e);
			return null;
		}
	}
}
