// Stand-in for the crypto library's download result (the type UrlClient.downloadUrl returns):
// the body of the answer, or null when the resource could not be fetched.
package it.actalis.ellips.capi.http.arubautils;

public class DownloadResult {

	private final byte[] data;

	DownloadResult(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
