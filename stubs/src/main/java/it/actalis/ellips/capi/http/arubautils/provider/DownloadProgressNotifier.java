// Stand-in for the crypto library's download progress callback (it.actalis.ellips.capi.http.arubautils.provider.DownloadProgressNotifier).
package it.actalis.ellips.capi.http.arubautils.provider;

public interface DownloadProgressNotifier {

	/** value bytes of max have arrived. */
	void notify(long max, long value);
}
