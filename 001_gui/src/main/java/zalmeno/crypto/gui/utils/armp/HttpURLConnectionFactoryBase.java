/*
 * Adapts a UrlClient to the ARMP client's HttpURLConnectionFactory interface, so license requests
 * open their connections through that UrlClient.
 */
package zalmeno.crypto.gui.utils.armp;

import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.arubapec.armpclient.commons.HttpURLConnectionFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionFactoryBase implements HttpURLConnectionFactory {

    private UrlClient urlClient = null;

    public HttpURLConnectionFactoryBase(UrlClient urlClient){
        this.urlClient = urlClient;
    }

    @Override
    public HttpURLConnection openConnection(String url) throws Exception {
        // A malformed URL string throws here; the second argument passed to getHttpURLConnection
        // is always null.
        return urlClient.getHttpURLConnection(new URL(url), null);
    }

    @Override
    public void disableSSLCertificateCheck() {
        this.urlClient.setSslTrustAllRoot(false);

    }

}
