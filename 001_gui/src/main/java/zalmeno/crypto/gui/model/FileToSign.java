package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileToSign extends File {
	/**
	 * Il nome con cui deve essere salvato un file firmato nella cartella di
	 * destinazione, se vuoto si utilizza il nome originale
	 */
	private String destinationFileName = null;

	/**
	 * L'estensione con cui deve essere salvato un file firmato, se vuoto si
	 * utilizza l'estensione originale
	 */
	private String destinationFileExtension = null;

	private String fileExtension = null;

	private Status signResult = null;

	private List<CapiPDFApparence> pdfAppearances = new ArrayList<>();

	private boolean hide = false;

	public FileToSign(String path) {
		super(path);
		// The extension keeps its dot and starts at the last one: "doc.tar.gz" gives ".gz",
		// "README" gives "". A name like ".bashrc" gives the whole name.
		String fileName = new File(path).getName();
		if (fileName.contains(".")) {
			fileExtension = fileName.substring(fileName.lastIndexOf("."));
		} else {
			fileExtension = "";
		}
	}

	public FileToSign(File file) {
		// The path is stored as absolute here. The String constructor keeps the path as given.
		super(file.getAbsolutePath());
		String fileName = file.getName();
		if (fileName.contains(".")) {
			fileExtension = fileName.substring(fileName.lastIndexOf("."));
		} else {
			fileExtension = "";
		}
	}

	/**
	 * Copies the path, both extensions and the destination name only. Sign result, PDF appearances
	 * and the hide flag start at their defaults.
	 */
	public FileToSign(FileToSign toSign) {
		super(toSign.getAbsolutePath());
		this.fileExtension = toSign.getFileExtension();
		this.destinationFileName = toSign.getDestinationFileName();
		this.destinationFileExtension = toSign.getDestinationFileExtension();
	}

	/**
	 * @return Il nome con cui salvare il file nella cartella di destinazione.
	 */
	public String getDestinationFileName() {
		return destinationFileName;
	}

	public void setDestinationFileName(String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	/**
	 * @return L'estensione da utilizzare per il file, se null si mantiene quella
	 *         originale
	 */
	public String getDestinationFileExtension() {
		return destinationFileExtension;
	}

	/**
	 * Imposta l'estensione usata nella cartella di destinazione, aggiungendo il
	 * punto iniziale se manca
	 */
	public void setDestinationFileExtension(String destinationFileExtension) {
		// A null argument throws NullPointerException. "p7m" and ".p7m" both store ".p7m".
		if (!destinationFileExtension.startsWith(".")) { //$NON-NLS-1$
			destinationFileExtension = "." + destinationFileExtension; //$NON-NLS-1$
		}
		this.destinationFileExtension = destinationFileExtension;
	}

	/**
	 * @return L'estensione del file originale, vuota se non c'era
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public boolean hasExtension(String extension) {
		// The stored extension includes the dot, so pass ".pdf", not "pdf". Case is ignored.
		return fileExtension.equalsIgnoreCase(extension);
	}

	public Status getSignResult() {
		return signResult;
	}

	public void setSignResult(Status signResult) {
		this.signResult = signResult;
	}

	public List<CapiPDFApparence> getPdfAppereances() {
		return pdfAppearances;
	}

	public void addPdfAppereance(CapiPDFApparence apparence) {
		this.pdfAppearances.add(apparence);
	}

	public void setPdfAppearances(List<CapiPDFApparence> apparences) {
		this.pdfAppearances = apparences;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
