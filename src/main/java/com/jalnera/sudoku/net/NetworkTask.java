/*
 * Runs one HTTP or HTTPS request on its own thread and hands the result back through a Handler.
 * The constructor stores the request and fills the shared status texts; run opens the connection,
 * posts progress texts to the dialog through the handler, writes the optional body, reads the
 * whole reply and wraps it, or a failure marker, in a Competition sent as a message under the key
 * "result". Secure requests use POST with a trust store read from a raw resource, and plain ones
 * use GET.
 */
package com.jalnera.sudoku.net;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.util.Competition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public final class NetworkTask extends Thread {
	private String url;
	private Handler handler;
	private boolean secure = false;
	private ProgressDialog progressDialog;
	private Competition callback;
	private byte[] postBody;
	private Resources resources;
	/**
	 * Shared by all instances and filled only once, by the first instance built with non-null
	 * Resources. Index 0 is the failure text, then connecting, sending and receiving. Until then a
	 * failure has no text and no progress is shown.
	 */
	private static String[] messages;

	/**
	 * Builds the trust store for secure requests from a BKS keystore in the app's raw resources;
	 * the stream is closed even when loading fails, and an error on close is ignored.
	 */
	private KeyStore loadKeyStore() throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("BKS");
		InputStream in = resources.openRawResource(R.raw.jboss_keystore);
		try {
			// Initialize the keystore with the provided trusted certificates
			// Provide the password of the keystore
			keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return keyStore;
	}

	public NetworkTask(Resources r, String url, Handler handler, String postBody, boolean secure, ProgressDialog progressDialog) {
		this.url = url;
		this.handler = handler;
		this.secure = secure;
		this.progressDialog = progressDialog;
		this.resources = r;
		if(postBody != null) {
			// getBytes uses the platform default charset; a null body leaves postBody null, which
			// later turns off output and skips the write.
			this.postBody = postBody.getBytes();
		}
		if(messages == null && resources != null) {
			messages = new String[4];
			messages[0] = resources.getString(R.string.unable_to_connect);
			messages[1] = resources.getString(R.string.connecting);
			messages[2] = resources.getString(R.string.sending);
			messages[3] = resources.getString(R.string.receiving);
		}
	}

	@Override
	public void run() {
		// msg stays null without a handler, and then no result message is sent.
		Message msg = null;
		Bundle bundle = new Bundle();
		if(handler != null) {
			msg = handler.obtainMessage();
		}
		Competition cb = null;
		// The failure result is prepared before the request, as "false" or "false|" plus the
		// failure text, so cb is set before any message is filled; with a callback, the failure
		// reply is parsed into it first.
		if(callback == null) {
			cb = new Competition(messages == null ? "false" : "false" + "|" + messages[0]);
		} else {
			callback.parseResponse("false\ndummy");
		}
		HttpURLConnection httpCnx = null;
		try {
			// Progress texts are set through handler.post, so the dialog is changed on the
			// handler's thread rather than on this worker thread.
			if(progressDialog != null && messages != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(messages[1]);
					}
				});
			}
			SSLContext sslContext;
			// Secure mode builds a TLS context whose trust manager comes from the bundled
			// keystore, using the default TrustManagerFactory algorithm, and sets its own hostname
			// check on this connection.
			if(secure) {
				sslContext = SSLContext.getInstance("TLS");
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); 
				KeyStore trustedStore = loadKeyStore();
				trustFactory.init(trustedStore);
				sslContext.init(null, trustFactory.getTrustManagers(), new SecureRandom());
				HttpsURLConnection httpsCnx = (HttpsURLConnection) new URL(url)
						.openConnection();
				httpCnx = httpsCnx;
				httpsCnx.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsCnx.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return hostname.equals("www.puzzle-server.example");
					}
				});
			} else {
				httpCnx = (HttpURLConnection) new URL(url).openConnection();
			}
			// The connect phase is limited to 10 seconds; secure requests go out as POST and plain
			// ones as GET, whether or not a body is given.
			httpCnx.setConnectTimeout(10000);
			httpCnx.setRequestMethod(secure ? "POST":"GET");
			httpCnx.setDoInput(true);
			httpCnx.setDoOutput(postBody != null);

			httpCnx.connect();
			if(progressDialog != null && messages != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(messages[2]);
					}
				});
			}
			if(postBody != null) {
				OutputStream os = httpCnx.getOutputStream();
				os.write(postBody);
				os.flush();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					httpCnx.getInputStream()));
			if(progressDialog != null && messages != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(messages[3]);
					}
				});
			}
			String line;
			StringBuilder sb = new StringBuilder();
			// Each line is appended with a newline and the trim drops the last one, so a reply of
			// the lines "true" and "abc" reaches the parser as "true\nabc".
			while ((line = rd.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			if(callback == null) {
				cb = new Competition(sb.toString().trim());
			} else {
				callback.parseResponse(sb.toString().trim());
			}
			try {
				httpCnx.disconnect();
			} catch (Exception e) {
			}
		} catch (Throwable e) {
			if(httpCnx != null) {
				httpCnx.disconnect();
			}
			if(callback == null) {
				cb = new Competition(messages == null ? "false" : "false" + "|" + messages[0]);
			} else {
				callback.parseResponse("false\ndummy");
			}
		}
		// The message carries either the newly built Competition or the callback object, stored as
		// Serializable under "result".
		if(handler != null) {
			if(callback == null) {
				bundle.putSerializable("result", cb);
			} else {
				bundle.putSerializable("result", callback);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
