// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/** Callback of the toolkit: page events, close, drops and observable values. */
@FunctionalInterface
public interface Listener<T> {
    void notify(T value);
}
