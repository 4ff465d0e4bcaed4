// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/** Page events a Java listener can be registered for; KEYPRESS is delivered from keydown. */
public enum DOMEvent {
    CLICK, MOUSEENTER, MOUSELEAVE, KEYPRESS
}
