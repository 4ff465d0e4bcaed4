/*
 * Holds a timestamping job: the FileToSign files, the output folder, the TimestampType from
 * TimestampFacade and the TSAData. All fields are null until their setters run, and the setters
 * keep the references as given.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.functionality.TimestampFacade;

import it.actalis.ellips.capi.tsa.TSAData;

import java.io.File;
import java.util.List;

public class TimeStampRequest {

	private List<FileToSign> files;
	private File destinationFolder;
	private TimestampFacade.TimestampType markType;
	private TSAData tsaData;

	public List<FileToSign> getFiles() {
		return files;
	}

	public void setFiles(List<FileToSign> files) {
		this.files = files;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public TimestampFacade.TimestampType getMarkType() {
		return markType;
	}

	public void setMarkType(TimestampFacade.TimestampType markType) {
		this.markType = markType;
	}

	public TSAData getTsaData() {
		return tsaData;
	}

	public void setTsaData(TSAData tsaData) {
		this.tsaData = tsaData;
	}

}
