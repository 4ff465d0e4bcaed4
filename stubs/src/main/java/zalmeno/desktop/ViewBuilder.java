// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/**
 * Builds the view of a controller. Callable from any thread.
 */
public class ViewBuilder {

    private final BaseController controller;
    private boolean decorated = true;
    private View.ModalType modalType;
    private boolean onTop;
    private boolean resizable = true;
    private String title = "";
    private Region viewArea;

    public ViewBuilder(BaseController controller) {
        this.controller = controller;
    }

    public ViewBuilder setDecorated(boolean b) {
        this.decorated = b;
        return this;
    }

    public ViewBuilder setModalType(View.ModalType m) {
        this.modalType = m;
        return this;
    }

    public ViewBuilder setOnTop(boolean b) {
        this.onTop = b;
        return this;
    }

    public ViewBuilder setResizable(boolean b) {
        this.resizable = b;
        return this;
    }

    public ViewBuilder setTitle(String t) {
        this.title = t;
        return this;
    }

    /** Window geometry: x, y, inner width and height; x = y = 0 centres the window. */
    public ViewBuilder setViewArea(Region r) {
        this.viewArea = r;
        return this;
    }

    /**
     * A controller whose {@code view} is still null gets a new window (not yet visible: call
     * {@link View#show()}); its page is loaded and {@code documentOnLoad} runs once it is in place.
     * A controller whose {@code view} was already set to the (open) view of its parent draws into
     * that window instead: the body of its page replaces the content of the parent page's element
     * marked with the attribute {@code data-cg-content} (the page body if none), its styles and
     * head resources join the document, its page functions are registered and
     * {@code documentOnLoad} runs once the body is in place (asynchronously, on the UI thread);
     * the parent's view is returned. The window's settings of this builder do not apply then.
     */
    public View build() {
        View parent = controller.view;
        if (parent != null && !parent.isDisposed()) {
            parent.embed(controller);
            return parent;
        }
        return View.call(() -> new View(controller, decorated, modalType, onTop, resizable, title, viewArea));
    }
}
