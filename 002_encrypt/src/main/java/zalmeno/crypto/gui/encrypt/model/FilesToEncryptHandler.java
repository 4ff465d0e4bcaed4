/*
 * Holds the single shared list of files to encrypt; the encrypt form adds to it and listens to its
 * changes to redraw itself.
 */
package zalmeno.crypto.gui.encrypt.model;

import zalmeno.crypto.gui.model.FileToEncrypt;
import zalmeno.crypto.gui.model.ListHandler;

import java.util.List;

public class FilesToEncryptHandler extends ListHandler<FileToEncrypt>{
	private static FilesToEncryptHandler instance = new FilesToEncryptHandler();
	
	public static FilesToEncryptHandler getInstance() {
		return instance;
	}
	public List<FileToEncrypt> getList() {
		return getList(FileToEncrypt.class);
	}
}
