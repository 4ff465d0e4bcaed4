// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

/** Native folder chooser (SWT DirectoryDialog), modal to the view. Callable from any thread. */
public class DirectoryDialog {

    private final View parent;
    private final String title;
    private String initialDirectory;

    public DirectoryDialog(View parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    /** Start folder; null is ignored. */
    public void setInitialDirectory(String dir) {
        this.initialDirectory = dir;
    }

    /** Blocks until closed; the chosen folder, or null on cancel. */
    public String show() {
        return View.call(() -> View.withShell(parent, shell -> {
            org.eclipse.swt.widgets.DirectoryDialog d = new org.eclipse.swt.widgets.DirectoryDialog(shell);
            if (title != null) {
                d.setText(title);
                d.setMessage(title);
            }
            if (initialDirectory != null) {
                d.setFilterPath(initialDirectory);
            }
            return d.open();
        }));
    }
}
