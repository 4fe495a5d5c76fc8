/*
 * HTTPS client that sends one request at a time over a single stored connection and then reads the
 * reply from it. Callers set a base URL, plus an optional timeout and headers, and then call
 * postObject, postRaw or uploadFile. Each of these opens a new connection to the base URL plus a
 * path and writes the body. After that, getResponseCode, getBody, readObject, getHeaderFields or
 * the stream getters read that same connection's response until disconnect. The constructor
 * installs a process-wide TLS socket factory and also sets a static verifier and mapper that all
 * instances share. downloadFile stands apart and uses its own connection to a full URL.
 */
package tw.com.velrenia.rest;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.log.DebugLog;

public class RestClient {

	/**
	 * Connection of the latest request, replaced by each openConnection. Before the first request,
	 * the getters other than disconnect fail with NullPointerException.
	 */
	private HttpsURLConnection connection;

	/**
	 * Must be set through setBaseUrl or setBaseUrlAndTimeout before any request, because
	 * openConnection appends '/' and the path to it.
	 */
	private URL baseUrl;

	/**
	 * Static field, so each constructor call replaces the trust manager, verifier and mapper for
	 * every instance.
	 */
	private static X509TrustManager trustManager;

	private static HostnameVerifier hostnameVerifier;

	private static Yaml jsonMapper;

	/**
	 * Extra headers added to every later request. Nothing removes entries, so they stay until
	 * overwritten.
	 */
	private Map<String, String> requestHeaders;

	private final String logTag = "AnyRestClient";
	
	private final String lineBreak = "\r\n";
	private final String twoHyphens = "--";
	private final String boundary =  "*****";
    
	// largest chunk read from the file at once (10 MB)
	private final int maxChunkSize = 10485760;

	/**
	 * -1 means no timeout is set and the connection keeps its defaults. Any other value is in
	 * milliseconds and is used for both connect and read.
	 */
	private int timeoutMillis = -1;

	public RestClient(Context context) throws KeyManagementException,
	NoSuchAlgorithmException {
		// Sets the default socket factory for every HttpsURLConnection opened later in the
		// process, not only this client's, so their certificate checks go through
		// TrustAllCertificatesManager.
		trustManager = new TrustAllCertificatesManager(this);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { trustManager }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
				.getSocketFactory());
		hostnameVerifier = new AcceptAllHostnameVerifier(this);
		jsonMapper = new Yaml();
		requestHeaders = new HashMap<String, String>();

		timeoutMillis = -1;
		this.context = context;
	}

	public void setBaseUrlAndTimeout(final String url, final int timeout)
	throws MalformedURLException {
		// The timeout is set before the URL is parsed, so it stays changed even when the URL is
		// malformed and the call throws.
		setTimeout(timeout);
		this.baseUrl = new URL(url);
	}

	public void setBaseUrl(final String url) throws MalformedURLException {
		this.baseUrl = new URL(url);
	}

	public void setTimeout(final int milli) {
		// The argument is multiplied by 1000, so it counts seconds: setTimeout(30) gives 30000 ms
		// for both connect and read.
		timeoutMillis = milli * 1000;
	}

	private void openConnection(final String path) throws IOException {
		connection = null;
		final URL u = new URL(baseUrl.toString() + '/' + path);
		connection = (HttpsURLConnection) u.openConnection();

		String agent = "";
		try {
			agent = buildUserAgent(this.context);
		} catch (PackageManager.NameNotFoundException e) {		
			e.printStackTrace();
		}
		// If the package lookup fails, the agent stays empty and is still sent.
		connection.setRequestProperty("User-Agent", agent);

		if (timeoutMillis != -1) {
			connection.setReadTimeout(timeoutMillis);
			connection.setConnectTimeout(timeoutMillis);
		}

		// Stored headers are added after User-Agent with addRequestProperty, so a stored
		// User-Agent adds a value instead of replacing it.
		for (final Map.Entry<String, String> requestHeader : requestHeaders
				.entrySet()) {
			connection.addRequestProperty(requestHeader.getKey(),
					requestHeader.getValue());
		}

		connection.setHostnameVerifier(hostnameVerifier);
		// Redirects are not followed, so a 3xx reply reaches the caller as it is.
		connection.setInstanceFollowRedirects(false);
	}

	/**
	 * Writes without closing the stream; the response getters then read the reply of this request.
	 */
	private void writeBody(final Object body) throws IOException {
		// A String body is sent as UTF-8.
		if (body instanceof String) {
			final DataOutputStream writer = new DataOutputStream(
					connection.getOutputStream());
			writer.write(((String) body).getBytes("UTF-8"));
			writer.flush();
		} else {
			// Any other object is serialized with SnakeYAML's dump and encoded in the platform
			// default charset, not fixed UTF-8.
			final String json = jsonMapper.dump(body);
			connection.getOutputStream().write(json.getBytes());
		}

	}

	private void writeRawBody(final Object body) throws IOException {
		// Sends body.toString() as UTF-8 whatever the object's type; a null body throws
		// NullPointerException.
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
	}

	/**
	 * Writes one multipart/form-data part named file followed by the closing boundary, then closes
	 * the request stream, so no more body can follow.
	 */
	private void writeFilePart(String fileName) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(new File(fileName) );
		DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );

		outputStream.writeBytes(twoHyphens + boundary + lineBreak);
		// The filename is the text after the last path separator, so /sdcard/a/photo.jpg gives
		// photo.jpg. With no separator, lastIndexOf returns -1 and the whole name is used.
		outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
				+ fileName.substring( fileName.lastIndexOf(System.getProperty("file.separator"))+1, fileName.length() ) + "\"" + lineBreak);
		outputStream.writeBytes(lineBreak);
		
		// Reads are sized by available() and capped at maxChunkSize; the loop ends once a read
		// returns 0 or less.
		int bytesAvailable = Math.min(fileInputStream.available(), maxChunkSize);
		byte[] buffer = new byte[bytesAvailable];
		int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
		while(bytesRead > 0) {
			outputStream.write(buffer, 0, bytesRead);
			// 產生buffer時的bytes數
			bytesAvailable = Math.min(fileInputStream.available(), maxChunkSize);
			bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
		}
		outputStream.writeBytes( lineBreak );
		// The closing delimiter puts -- on both sides of the boundary and ends the multipart body.
		outputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineBreak);
		Log.e("Debug","File is written");
		
		fileInputStream.close();
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * POSTs the body as writeBody writes it; the caller then reads the response through the
	 * getters on this client.
	 */
	public void postObject(final String path, final Object body)
	throws IOException {
		openConnection(path);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		writeBody(body);
	}
	
	/**
	 * Like postObject, except that any object is sent as its toString text in UTF-8.
	 */
	public void postRaw(final String path, final Object body)
	throws IOException {
		openConnection(path);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		writeRawBody(body);
	}
	
	public void uploadFile(final String apiPath, final String filePath )
	throws IOException {
		// Multipart headers are set after openConnection, so this Content-Type replaces any stored
		// value of that header. Its boundary must match the one writeFilePart writes.
		openConnection(apiPath);

		connection.setDoOutput(true);
        // 允許Input、Output，不使用Cache
        connection.setDoInput(true);
        connection.setUseCaches( false );
        // 使用POST方法
        connection.setRequestMethod( "POST" );
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

		writeFilePart(filePath);
	}

	public Map<String, List<String>> getHeaderFields() {
		// Response headers of the latest connection.
		return connection.getHeaderFields();
	}

	/**
	 * This is blocking i/o operation!
	 */
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * For error statuses getInputStream throws, so the error stream's body is returned instead;
	 * with no error body, that failure is thrown.
	 */
	public String getBody() throws IOException {
		// Decodes with the platform default charset in 1024-char chunks. Closing the reader in
		// finally also closes the stream it wraps.
		InputStreamReader reader = null;
		try {
			try {
				reader = new InputStreamReader(connection.getInputStream());
			} catch (IOException e) {
				DebugLog.logDebug(logTag, "getBody()- e = " + e);		
				if (connection.getErrorStream() == null) {
					throw e;
				}
				reader = new InputStreamReader(connection.getErrorStream());
			}

			final char[] buffer = new char[1024];
			final StringBuffer bodyBuffer = new StringBuffer();

			int n;
			while ((n = reader.read(buffer)) > 0) {
				bodyBuffer.append(new String(buffer, 0, n));
			}

			return bodyBuffer.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	
	/**
	 * Fetches a full URL over its own connection and ignores baseUrl and the stored headers. The
	 * whole body is held in memory before it is written to savePath, which overwrites any existing
	 * file.
	 */
	public void downloadFile(final String urlString, final String cookieString, final String userAgent, final String savePath )
	throws IOException {	
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		if (timeoutMillis != -1) {
			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setConnectTimeout(timeoutMillis);
		}
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches( false );
		urlConnection.setRequestMethod( "GET" );
		urlConnection.setRequestProperty("Connection", "Keep-Alive");
		
		if ( userAgent != null ) {
			urlConnection.setRequestProperty("User-Agent", userAgent);
		}
		urlConnection.setRequestProperty( "Cookie", cookieString);

		// Throws for error statuses before the output file is opened, so savePath is not touched
		// in that case.
		InputStream in = urlConnection.getInputStream();
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while(true){
			int bytesRead = in.read(buffer);
			if ( bytesRead == -1){
				break;
			}
			bao.write(buffer, 0, bytesRead);
		}
		FileOutputStream fOut = new FileOutputStream(savePath);
		fOut.write(bao.toByteArray());
		in.close();
		bao.close();
		fOut.close();
		
		urlConnection.disconnect();
	}
	

	public InputStream getInputStream() throws IOException{
		return connection.getInputStream();
	}

	public InputStream getErrorStream() {

		// Returns null when the latest response has no error body.
		return connection.getErrorStream();
	}

    /**
     * If reading the success stream fails, the error body is mapped to the same class instead;
     * with no error body, that failure is thrown.
     */
    public Object readObject(Class<?> objectClass) throws IOException {
        // The reply text is parsed as JSON only to strip a top-level socialNetwork field. The
        // resulting text is then mapped by YAML, which also reads JSON objects.
        Yaml j = typedYaml(objectClass);
        InputStream in = null;
        try {
            in = connection.getInputStream();
            String s = readStream(in);
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("socialNetwork")) {
                    jsonObject.remove("socialNetwork");
                    s = jsonObject.toString();
                    s = s.replaceAll("\\\\/", "/");
                }
            } catch (JSONException e) {
                // Text that is not JSON is mapped unchanged.
                e.printStackTrace();
            }

            return j.load(s);
        } catch (IOException e) {
            // The failed success stream is closed before the error stream replaces it, and finally
            // then closes the error stream.
            if (in != null) {
                in.close();
            }
            in = connection.getErrorStream();
            if (in == null) {
                throw e;
            }
            return j.load(readStream(in));
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * YAML that maps a server's data to objectClass; a tag in it may name that class alone.
     */
    public static Yaml typedYaml(final Class<?> objectClass) {
        return new Yaml(new Constructor(objectClass) {
            @Override
            protected Class<?> getClassForName(String name) throws ClassNotFoundException {
                // Only the exact name returned by objectClass.getName() passes; every other tag is
                // rejected before any class lookup.
                if (!objectClass.getName().equals(name)) {
                    throw new ClassNotFoundException(name);
                }
                return super.getClassForName(name);
            }
        });
    }

	public static String readStream(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder total = new StringBuilder();
		String line;
		// Line terminators are dropped, so a\nb becomes ab. The stream is decoded with the
		// platform default charset and is not closed here.
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}

	public void addHeader(final String header, final String value) {
		// Replaces any earlier value for the same name and takes effect on connections opened
		// afterwards, not on the current one.
		requestHeaders.put(header, value);
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	private Context context;
	/**
	 * Reads this package's versionCode, versionName and app_name string resource.
	 */
	private String buildUserAgent(Context context) throws PackageManager.NameNotFoundException {

		String agent = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int version = pInfo.versionCode;
			String appVersion = pInfo.versionName;

			// scan up to the first '.' of the version name
			int length = appVersion.length();
			int i = 0;
			while(i<length && !appVersion.substring(i, i+1).equalsIgnoreCase(".")){
				i++;
			}

			// build agent string
			Resources res = context.getResources();
			// If the package has no app_name string, getIdentifier returns 0 and getText throws
			// Resources.NotFoundException, which is not caught here.
			CharSequence appName = res.getText(res.getIdentifier("app_name", "string", context.getPackageName()));

			// Example: package com.x, model M1, name Demo, code 12 and version 1.2 on SDK 30 in
			// en_US give Android Login com.x M1 Demo r12 V1.2 (30; en_US).
			agent = "Android Login " +
					context.getApplicationContext().getPackageName() + " " +  //package name
					Build.MODEL + " " +              // phone model
					appName +                        // app name
					" r"+version +                   // revision number
					" V"+appVersion +    // version number
					" (" + String.valueOf(Build.VERSION.SDK_INT) + "; " + Locale.getDefault().toString() + ")";//android version
		} catch (PackageManager.NameNotFoundException e) {
			// falls back to an empty user agent
		}
		return agent;
	}

}
