/*
 * Reports the outcome of an operation over a set of files: a Status, the processed files of a File
 * subtype and the destination folder, all set in the constructor.
 */
package zalmeno.crypto.gui.model;

import java.io.File;
import java.util.List;

/**
 * T is bounded by File, so it can hold FileToSign or FileToEncrypt lists, each element keeping its
 * own result.
 */
public class OperationResult<T extends File> {
	private Status status;
	private List<T> processedFiles;
	private File destinationFolder;

	public OperationResult(Status status, List<T> processedFiles, File destinationFolder) {
		this.status = status;
		this.processedFiles = processedFiles;
		this.destinationFolder = destinationFolder;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public List<T> getProcessedFiles() {
		return processedFiles;
	}

	public void setProcessedFiles(List<T> processedFiles) {
		this.processedFiles = processedFiles;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

}
