/*
 * Carries the input of a decrypt run: the files, reusing the FileToEncrypt type, the folder for
 * the output and the TokenSpi token. Every field is null until its setter runs.
 */
package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.core.TokenSpi;

import java.io.File;
import java.util.List;

public class DecryptRequest {
	private List<FileToEncrypt> files;
	private File destinationFolder;
	private TokenSpi token;

	public List<FileToEncrypt> getFiles() {
		return files;
	}

	public void setFiles(List<FileToEncrypt> files) {
		this.files = files;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public TokenSpi getToken() {
		return token;
	}

	public void setToken(TokenSpi token) {
		this.token = token;
	}
}
