package zalmeno.crypto.gui.updater;

/**
 * A progress bar driven by Updater: the total bar counts the files to download, the file bar the
 * bytes of the file being downloaded.
 */
public interface ProgressIndicator {

	void setMaximum(int max);

	void setMinimum(int min);

	void setValue(int value);
}
