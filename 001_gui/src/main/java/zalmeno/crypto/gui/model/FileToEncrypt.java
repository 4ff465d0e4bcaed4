/*
 * A File that also carries the Status of its encryption. The File and copy constructors rebuild it
 * from the absolute path only, so a copy's result starts null.
 */
package zalmeno.crypto.gui.model;

import java.io.File;

public class FileToEncrypt extends File{
	private Status encryptResult;

	public FileToEncrypt(String path) {
		super(path);
	}

	public FileToEncrypt(File file) {
		super(file.getAbsolutePath());
	}

	public FileToEncrypt(FileToEncrypt encrypt) {
		super(encrypt.getAbsolutePath());
	}

	public Status getEncrytpResult() {
		return encryptResult;
	}

	public void setEncrytpResult(Status encryptResult) {
		this.encryptResult = encryptResult;
	}
	
}
