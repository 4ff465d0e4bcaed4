// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/** Something that releases what it holds when closed. */
public interface Closable {
    void close();
}
