/*
 * Collects the settings for a signing run: signature type and mode, PDF profile, level and
 * operation, the key material, the files to sign plus a separate ASiC file, the destination
 * folder, the timestamp flag and TSA data. The defaulted fields start as PADES, BES, NEW_SIGN,
 * CADES for ASiC and false for applyTsd. The other fields stay null until set. Setters keep the
 * passed references, and the getters return them unchanged.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.asic.ASiCSignatureType;
import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.asic.generator.ASiCGenerator;
import it.actalis.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.signature.TimeStampOptions;
import it.actalis.ellips.capi.tsa.TSAData;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class SignatureRequest {

	/**
	 * Neither has a default, so both are null until their setters run.
	 */
	private SignatureFacade.SignatureType signatureType;
	private SignatureMode signatureMode;

	private boolean applyTsd = false;

	/**
	 * These defaults hold until the matching setter runs, so a request that never sets them
	 * reports PADES, BES and NEW_SIGN.
	 */
	private PdfProfile pdfProfile = PdfProfile.PADES;
	private SignatureLevel signatureLevel = SignatureLevel.BES;
	private SignatureOperation signatureOperation = SignatureOperation.NEW_SIGN;

	/**
	 * Key material, each field null until its setter runs. The password is kept as a String in
	 * this object for as long as the request exists.
	 */
	private CertDb certDb;
	private KeyStore keyStore;
	private String alias;
	private String keyStorePassword;
	private String signerPath;

	/**
	 * Starts as an empty list, so getFileToSigns returns null only after setFileToSign(null). The
	 * setter replaces the list rather than copying into it.
	 */
	private List<FileToSign> fileToSign = new ArrayList<>();

	/**
	 * Kept apart from fileToSign and null by default; it has its own setter and getter and is
	 * never added to the list.
	 */
	private FileToSign asiceFileToSign;
	private File destinationFolder;

	/**
	 * Defaults to CADES until setAsicSignatureType is called.
	 */
	private ASiCSignatureType asicSignatureType = ASiCSignatureType.CADES;

	/**
	 * TSA connection data, null until setTsaData runs.
	 */
	private TSAData tsaData;

	public TSAData getTsaData() {
		return tsaData;
	}

	public void setTsaData(TSAData tsaData) {
		this.tsaData = tsaData;
	}

	public void setAsiceFileToSign(FileToSign asiceFileToSign) {
		this.asiceFileToSign = asiceFileToSign;
	}

	public void setAsicSignatureType(ASiCSignatureType asicSignatureType) {
		this.asicSignatureType = asicSignatureType;
	}

	/**
	 * Overwrites the NEW_SIGN default; the value is read back through getSignatureOperation.
	 */
	public void setSigantureOpertation(SignatureOperation signatureOperation) {
		this.signatureOperation = signatureOperation;
	}

	public void setSignatureType(SignatureFacade.SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public void setPdfProfile(PdfProfile pdfProfile) {
		this.pdfProfile = pdfProfile;
	}

	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setSignerPath(String signerPath) {
		this.signerPath = signerPath;
	}

	public void setFileToSign(List<FileToSign> fileToSign) {
		this.fileToSign = fileToSign;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public FileToSign getAsiceFileToSign() {
		return this.asiceFileToSign;
	}

	public SignatureFacade.SignatureType getSignatureType() {
		return signatureType;
	}

	public SignatureMode getSignatureMode() {
		return signatureMode;
	}

	public PdfProfile getPdfProfile() {
		return pdfProfile;
	}

	public SignatureLevel getSignatureLevel() {
		return signatureLevel;
	}

	public SignatureOperation getSignatureOperation() {
		return signatureOperation;
	}

	public CertDb getCertDb() {
		return certDb;
	}

	public void setCertDb(CertDb certDb) {
		this.certDb = certDb;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getAlias() {
		return alias;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getSignerPath() {
		return signerPath;
	}

	public List<FileToSign> getFileToSigns() {
		return fileToSign;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}

	public ASiCSignatureType getASiCSignatureType() {
		return asicSignatureType;
	}

	public ASiCGenerator getAsicGenerator() {

		return null;
	}

	public ASiCGeneratorOptions getASiCGeneratorOptions() {

		return null;
	}

	public MutableASiCOptions getMutableASiCOptions() {

		return null;
	}

	public SignatureOptions getSignatureOptions() {

		return null;
	}

	public SignatureGenerator getSignatureGenerator() {

		return null;
	}

	public TimeStampOptions getTstOpts() {
		return null;
	}

	public boolean isApplyTsd() {
		return applyTsd;
	}

	public void setApplyTsd(boolean applyTsd) {
		this.applyTsd = applyTsd;
	}

}
