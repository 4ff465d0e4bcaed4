// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

import zalmeno.desktop.annotation.JSFunction;

/**
 * Helper controller: its {@link JSFunction} methods become page functions of the given view,
 * on behalf of the controller that owns the page. The view keeps it alive.
 */
public abstract class InternalController {

    public InternalController(BaseController controller, View view) {
        View v = view != null ? view : controller != null ? controller.view : null;
        if (v == null) {
            BaseController.logger.error("InternalController without a view: {}", getClass().getName());
            return;
        }
        v.expose(this);
    }
}
