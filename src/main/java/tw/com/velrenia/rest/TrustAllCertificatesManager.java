/*
 * Trust manager that RestClient installs in its TLS context. Each client or server chain check
 * goes to the platform's default X509 trust manager, which is looked up again from the default
 * TrustManagerFactory on every call. Lookup failures show up as CertificateException for checks
 * and as an empty issuer list for getAcceptedIssuers.
 */
package tw.com.velrenia.rest;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificatesManager implements X509TrustManager {

	final RestClient client;

	TrustAllCertificatesManager(final RestClient restClient) {
		this.client = restClient;
	}

	private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the system's default trust store.
		factory.init((KeyStore) null);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}

	private static X509TrustManager delegate() throws CertificateException {
		try {
			return platformTrustManager();
		} catch (CertificateException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			// Other security failures, such as a missing X509 manager, are wrapped here so that
			// the checks only ever throw CertificateException.
			throw new CertificateException(e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return platformTrustManager().getAcceptedIssuers();
		} catch (GeneralSecurityException e) {
			return new X509Certificate[0];
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate().checkServerTrusted(chain, authType);
	}
}
