// Stand-in for the crypto library's HTTP request options (it.actalis.ellips.capi.http.arubautils.RequestData):
// the program sets none, so a plain GET is made.
package it.actalis.ellips.capi.http.arubautils;

public class RequestData {

	public RequestData() {
	}
}
