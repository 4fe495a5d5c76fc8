/*
 * Hostname check given to each RestClient connection; verify hands the host and session to
 * HttpsURLConnection's default verifier and returns its answer.
 */
package tw.com.velrenia.rest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {

	final RestClient client;

	AcceptAllHostnameVerifier(final RestClient restClient) {
		this.client = restClient;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
