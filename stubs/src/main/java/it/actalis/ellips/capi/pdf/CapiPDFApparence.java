// Stand-in for the crypto library's visible PDF signature description (it.actalis.ellips.capi.pdf.CapiPDFApparence):
// where the signature shows (page, box) and what it shows (image, date, reason, location), the name of
// the signature field, and whether the signature must keep the document PDF/A.
package it.actalis.ellips.capi.pdf;

import java.awt.geom.Rectangle2D;

public class CapiPDFApparence {

	private final int page;
	private final Rectangle2D.Float box;
	private byte[] image;
	private boolean showDate = true;
	private String reason;
	private String location;
	private String fieldName;
	private boolean pdfaSignature;

	/**
	 * page: zero-based page index; x, y: the box's lower-left corner and width, height its size, in
	 * PDF points of the page's user space (as in an annotation's /Rect). With fieldName naming an
	 * existing empty signature field, that field's own place is used instead.
	 */
	public CapiPDFApparence(int page, float x, float y, float width, float height) {
		this.page = page;
		this.box = new Rectangle2D.Float(x, y, width, height);
	}

	public int getPage() {
		return page;
	}

	public Rectangle2D.Float getBox() {
		return (Rectangle2D.Float) box.clone();
	}

	/** The image to show (PNG, JPEG, GIF or BMP bytes), or null for text only. */
	public void setImage(byte[] image) {
		this.image = image == null ? null : image.clone();
	}

	public byte[] getImage() {
		return image == null ? null : image.clone();
	}

	/** Whether the signing date is written in the box (default true). */
	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}

	public boolean isShowDate() {
		return showDate;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setPDFASignature(boolean pdfaSignature) {
		this.pdfaSignature = pdfaSignature;
	}

	public boolean isPDFASignature() {
		return pdfaSignature;
	}
}
