/*
 * Keeps one shared list of files to timestamp, created when the class loads, and returns it typed
 * as FileToSign through the inherited getList.
 */
package zalmeno.crypto.gui.timestamp.models;

import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.ListHandler;

import java.util.List;

public class FilesToMarkHandler extends ListHandler<FileToSign> {
	
	/**
	 * Singleton instance.
	 */
	private static FilesToMarkHandler instance = new FilesToMarkHandler();
	
	/**
	 * Get singleton instance.
	 * 
	 * @return singleton instance.
	 */
	public static FilesToMarkHandler getInstance(){
		return instance;
	}
	
	public List<FileToSign> getFileList(){
		return getList(FileToSign.class);
	}
}
