// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that tells its listeners of every change, synchronously on the thread that sets it
 * (null and equal values included). A new listener is not called with the current value.
 */
public class ObservableObject<T> {

    private final List<ObservableListener<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;

    public ObservableObject() {
    }

    public ObservableObject(T initial) {
        this.value = initial;
    }

    public void setValue(T v) {
        this.value = v;
        for (ObservableListener<T> l : listeners) {
            l.notify(v);
        }
    }

    public T getValue() {
        return value;
    }

    public void addListener(ObservableListener<T> l) {
        if (l != null) {
            listeners.add(l);
        }
    }
}
