// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

/** Native file chooser (SWT FileDialog), modal to the view. Callable from any thread. */
public class FileDialog {

    private final View parent;
    private final String title;
    private final String[] filterExtensions;
    private String initialDirectory;

    public FileDialog(View parent, String title, String[] filterExtensions) {
        this.parent = parent;
        this.title = title;
        this.filterExtensions = filterExtensions;
    }

    public void setInitialDirectory(String dir) {
        this.initialDirectory = dir;
    }

    /** Blocks until closed; the absolute paths chosen, or null on cancel. */
    public List<String> showOpenDialog(boolean multiSelect) {
        return View.call(() -> View.withShell(parent, shell -> {
            org.eclipse.swt.widgets.FileDialog d = new org.eclipse.swt.widgets.FileDialog(shell,
                    SWT.OPEN | (multiSelect ? SWT.MULTI : SWT.SINGLE));
            if (title != null) {
                d.setText(title);
            }
            if (filterExtensions != null) {
                d.setFilterExtensions(filterExtensions);
            }
            if (initialDirectory != null) {
                d.setFilterPath(initialDirectory);
            }
            if (d.open() == null) {
                return null;
            }
            List<String> files = new ArrayList<>();
            for (String name : d.getFileNames()) {
                files.add(new File(d.getFilterPath(), name).getAbsolutePath());
            }
            return files;
        }));
    }
}
