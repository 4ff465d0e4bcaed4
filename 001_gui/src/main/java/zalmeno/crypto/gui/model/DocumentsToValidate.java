/*
 * Holds the one shared list of files to validate, inherited from ListHandler.
 */
package zalmeno.crypto.gui.model;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentsToValidate extends ListHandler<File>{

	private static DocumentsToValidate instance = new DocumentsToValidate();
	
	public static DocumentsToValidate getInstance(){
		return instance;
	}
	
	public List<File> getDocuments(){
		return this.getList(File.class);
	}
	
	/**
	 * Keys each file by its absolute path; toMap throws IllegalStateException if two listed files
	 * share one.
	 */
	public Map<String, File> getDocumentsFileMap(){
		return getDocuments().stream().collect(Collectors.toMap(File::getAbsolutePath, File::getAbsoluteFile));
	}
}
