// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/** What a listener receives: the key code of key events and the paths of dropped files. */
public class Event {

    private final String keyCode;
    private final String[] fileList;

    Event(String keyCode, String[] fileList) {
        this.keyCode = keyCode;
        this.fileList = fileList;
    }

    /** Absolute paths of the dropped files, or null when the event carried none. */
    public String[] getFileList() {
        return fileList == null ? null : fileList.clone();
    }

    /** The DOM key code as a decimal string (Escape is "27"), or null for other events. */
    public String getKeyCode() {
        return keyCode;
    }
}
