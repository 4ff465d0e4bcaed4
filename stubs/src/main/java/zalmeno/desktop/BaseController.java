// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.annotation.JSFunction;

/**
 * Controller of one HTML page (a class-path resource such as
 * "/zalmeno/crypto/gui/main.html"). {@link ViewBuilder#build()} shows the page: in a window of its
 * own when {@link #view} is still null, or, when a subclass has already set {@link #view} to the
 * view of its parent controller, by putting the page's body into that view (see
 * {@link ViewBuilder#build()}). Either way {@link #documentOnLoad()} runs once, on the UI thread,
 * when the page (or body) is in place, and the {@link JSFunction} methods become page functions.
 * <p>
 * Entries of {@code styles} ending in ".css" are added to the page as style sheets and entries
 * ending in ".js" as scripts; an entry is a {@code theme:} URL (the theme folder), a class-path
 * path starting with "/", or a URL. Other entries are ignored.
 */
public abstract class BaseController {

    protected static final Logger logger = LoggerFactory.getLogger(BaseController.class);

    protected View view;

    final String page;
    final List<String> styles;
    final AtomicBoolean loaded = new AtomicBoolean();

    private volatile Runnable onDragEnter;
    private volatile Runnable onDragLeave;
    private volatile Listener<Event> dropListener;

    public BaseController(String pageResource, List<String> styles) {
        this.page = pageResource;
        this.styles = styles == null ? Collections.emptyList() : new ArrayList<>(styles);
    }

    /** Called once when the page has loaded; the page may also call it, it still runs once. */
    @JSFunction
    protected void documentOnLoad() {
    }

    public Runnable getOnDragEnter() {
        return onDragEnter;
    }

    public void setOnDragEnter(Runnable r) {
        this.onDragEnter = r;
    }

    public Runnable getOnDragLeave() {
        return onDragLeave;
    }

    public void setOnDragLeave(Runnable r) {
        this.onDragLeave = r;
    }

    public Listener<Event> getDropListener() {
        return dropListener;
    }

    public void setDropListener(Listener<Event> l) {
        this.dropListener = l;
    }
}
