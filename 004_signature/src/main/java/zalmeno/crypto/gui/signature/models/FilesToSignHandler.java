package zalmeno.crypto.gui.signature.models;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.ListHandler;

import java.util.List;

/**
 * Handler for the files to sign table model.
 */
public class FilesToSignHandler extends ListHandler<FileToSign> {

	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object and
	 * never null.
	 */
	private static FilesToSignHandler instance = new FilesToSignHandler();

	private FileToSign asicEFileToSign;

	/**
	 * Retrieves the only instance of the files to sign table model handler.
	 * 
	 * @return instance handler
	 */
	public static FilesToSignHandler getInstance() {
		return instance;
	}

	/**
	 * Always contains the {@link FileToSign} of the ASiC-E container we're
	 * working on, regardless of what's in the table.
	 * 
	 * @return the fileToSign object for the ASiC-E container
	 */
	public FileToSign getAsicEFileToSign() {
		return asicEFileToSign;
	}

	/**
	 * Sets the ASiC-E fileToSign.
	 * 
	 * @param asicEFileToSign fileToSign object for the ASiC-E container.
	 */
	public void setAsicEFileToSign(FileToSign asicEFileToSign) {
		this.asicEFileToSign = asicEFileToSign;
	}

	/**
	 * Resets the files to sign table list.
	 * 
	 * @param list list of new files to sign objects
	 */
	public void reset(List<FileToSign> list) {
		resetInt(list);
		// The ASiC-E container reference is cleared on every reset, so getAsicEFileToSign returns
		// null until it is set again.
		asicEFileToSign = null;
	}

	/**
	 * Retrieves the list of files to sign.
	 * 
	 * @return files to sign list
	 */
	public List<FileToSign> getList() {
		// Passes the element type so the inherited list is returned as FileToSign items.
		return super.getList(FileToSign.class);
	}
}
