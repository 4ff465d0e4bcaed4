// Stand-in for the licence client's connection factory interface
// (it.arubapec.armpclient.commons.HttpURLConnectionFactory), implemented by the program.
package it.arubapec.armpclient.commons;

import java.net.HttpURLConnection;

public interface HttpURLConnectionFactory {

	HttpURLConnection openConnection(String url) throws Exception;

	void disableSSLCertificateCheck();
}
