/*
 * Gathers what an encryption run needs: the files, the recipient certificates, the
 * EncryptionAlgorithm and the output folder. Every field is null until set, and the setters keep
 * the passed references.
 */
package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.cms.encrypt.EncryptionAlgorithm;

import java.io.File;
import java.util.List;

public class EncryptRequest {
	private List<FileToEncrypt> files;
	/**
	 * Recipient certificates; SourcedCertificate records whether each came from LDAP, a file or a
	 * smartcard.
	 */
	private List<SourcedCertificate> certificates;
	private EncryptionAlgorithm algorithm;
	private File destinationFolder;
	

	public List<FileToEncrypt> getFiles() {
		return files;
	}
	public void setFiles(List<FileToEncrypt> files) {
		this.files = files;
	}
	
	public List<SourcedCertificate> getCertificates() {
		return certificates;
	}
	public void setCertificates(List<SourcedCertificate> certificates) {
		this.certificates = certificates;
	}
	public EncryptionAlgorithm getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(EncryptionAlgorithm algorithm) {
		this.algorithm = algorithm;
	}
	public File getDestinationFolder() {
		return destinationFolder;
	}
	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

}
