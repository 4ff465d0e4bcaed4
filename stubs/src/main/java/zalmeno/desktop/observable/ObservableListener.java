// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.observable;

import zalmeno.desktop.Listener;

/** Listener of an {@link ObservableObject}; also usable wherever a {@link Listener} is taken. */
public abstract class ObservableListener<T> implements Listener<T> {

    protected abstract void run(T value);

    @Override
    public void notify(T value) {
        run(value);
    }
}
