/*
 * Posts form-encoded requests with Apache HttpClient and returns the response body on HTTP 200, or
 * null on any other status or on an exception. A cookie list kept on the singleton links the
 * calls: cookies set by a successful response are replayed as a single Cookie header on later
 * requests, and GetCookieList and SetCookieList expose that list. The three HttpRequest overloads
 * differ in the fields they add. The first adds AppId, Ts and ASign, the second also adds Token
 * and Sign read from shared preferences, and the third adds none. Each request gets a client from
 * initHttpClient and shuts its connection manager down afterwards.
 */
package com.daltenix;

import android.util.Log;

import com.zennevex.activity.IFishTankApp;
import com.daltenix.Utils.ApiAttestUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpManager {
	private static HttpManager instance = new HttpManager();
	
	/**
	 * initHttpClient returns this slot only when it is non-null, and it starts null.
	 */
	private static HttpClient client = null;
	/**
	 * Shared by all three overloads. It is null until a 200 response leaves cookies in the
	 * client's store, or until SetCookieList is called.
	 */
	List<Cookie> mCookieList;
	
	public static HttpManager getInstance(){
		return instance;
	}
	public String HttpRequest(String url,List<NameValuePair> queryParam,
			List<NameValuePair> nameValuePair) {

		// The fields are appended to the caller's own list, which must be modifiable, and a list
		// passed twice gets them twice. A null list throws here, before the try block, so the
		// caller sees the exception instead of null.
		nameValuePair.add(new BasicNameValuePair("AppId",      	"YOUR_APP_ID"));  
		nameValuePair.add(new BasicNameValuePair("Ts",""+ApiAttestUtils.getTime()  ));
		nameValuePair.add(new BasicNameValuePair("ASign",""+ApiAttestUtils.getASign() ));
		Log.d("--login plist",""+nameValuePair.toString());
		HttpClient httpClient = null;
		try {
			HttpPost httpRequest;
			// Query fields go into the URL and body fields into the form entity, so a query of k =
			// "a b" gives url?k=a+b.
			if (queryParam != null && queryParam.size() > 0) {
				httpRequest = new HttpPost(url + "?"
						+ URLEncodedUtils.format(queryParam, HTTP.UTF_8));
			} else {
				httpRequest = new HttpPost(url);
			}
			if (nameValuePair != null && nameValuePair.size() > 0) {
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair,
						HTTP.UTF_8));
			}
			if (mCookieList != null) {
				StringBuilder cookieHeader = new StringBuilder();
				for (int i = 0; i < mCookieList.size(); i++) {
					// Each cookie is appended, so the request carries every cookie in one header.
					if (i > 0) cookieHeader.append("; ");
					cookieHeader.append(mCookieList.get(i)
							.getName()
							+ "=" + mCookieList.get(i).getValue());
				}
				// An empty list builds nothing and sets no header, while cookies a=1 and b=2 give
				// the header "a=1; b=2".
				if (cookieHeader.length() > 0) httpRequest.setHeader("Cookie", cookieHeader.toString());
			}
			
			/**
			 * 设置连接超时和 Socket 超时
			 */
			HttpParams httpParams = new BasicHttpParams();
			// Both limits are 20000 ms: 20 s to connect and 20 s of silence while reading, the
			// latter raising SocketTimeoutException.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			
			httpClient = initHttpClient(httpParams);

			HttpResponse response = httpClient.execute(httpRequest);

			if (response.getStatusLine().getStatusCode() == 200) {
				/**
				 * 处理返回结果
				 */
				List<Cookie> tmp;
				// Each call uses a new client with its own cookie store, so the store holds only
				// cookies set during this exchange. An empty store keeps the previous list, so a
				// reply without cookies leaves the earlier ones in use.
				tmp = ((AbstractHttpClient) httpClient).getCookieStore()
						.getCookies();
				if (tmp != null && tmp.size() > 0)
					mCookieList = tmp;

				String charset = HTTP.UTF_8;
				// The body is read before the manager is shut down, since shutting it down closes
				// the connection the entity streams from.
				String strResult = EntityUtils.toString(response.getEntity(),
						charset);
				// 关闭连接
				if (httpClient != null){
					httpClient.getConnectionManager().shutdown();
				}
				return strResult;
			}else{
				// A non-200 status still reads and logs the body, then falls through to return
				// null.
				Log.d("TAG", "http resp="+EntityUtils.toString(response.getEntity(),HTTP.UTF_8));
			}
		} catch (ConnectException ex) {
			Log.d("netwTAG",ex.toString());
			Log.d("TAG", "无法连接到网络！");
		} catch (SocketTimeoutException ex) {
			Log.d("netoTAG",ex.toString());
			Log.d("TAG", "连接超时");
		} catch (Exception e) {
			Log.d("netnTAG",e.toString());
			Log.d("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
		} finally {
			// Runs on every path, including after the 200 branch has already shut the manager down
			// before returning.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Every failure ends here, whether connection refused, read timeout, another exception or
		// a non-200 status, so callers cannot tell them apart from the return value.
		return null;
	}
	/**
	 * Unlike the first overload, this one never adds a query string and also sends Token and Sign.
	 */
	public String HttpRequest(String url,List<NameValuePair> nameValuePair) {

		nameValuePair.add(new BasicNameValuePair("AppId",      	"YOUR_APP_ID"));  
		nameValuePair.add(new BasicNameValuePair("Ts",""+ApiAttestUtils.getTime()  ));
		nameValuePair.add(new BasicNameValuePair("ASign",""+ApiAttestUtils.getASign() ));
		// Token is read from shared preferences, and Sign is derived from that Token together with
		// the stored TKey.
		nameValuePair.add(new BasicNameValuePair("Token","" + SharedPreferencesUtil.getString(IFishTankApp.mContext, "Token") ));
		nameValuePair.add(new BasicNameValuePair("Sign",""+ApiAttestUtils.getSign(SharedPreferencesUtil.getString(IFishTankApp.mContext, "Token"), SharedPreferencesUtil.getString(IFishTankApp.mContext, "TKey")) ));
		HttpClient httpClient = null;
		try {
			HttpPost httpRequest;

			httpRequest = new HttpPost(url);

			if (nameValuePair != null && nameValuePair.size() > 0) {
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair,
						HTTP.UTF_8));
			}

			if (mCookieList != null) {
				StringBuilder cookieHeader = new StringBuilder();
				for (int i = 0; i < mCookieList.size(); i++) {
					if (i > 0) cookieHeader.append("; ");
					cookieHeader.append(mCookieList.get(i)
							.getName()
							+ "=" + mCookieList.get(i).getValue());
				}
				if (cookieHeader.length() > 0) httpRequest.setHeader("Cookie", cookieHeader.toString());
			}
			
			/**
			 * 设置连接超时和 Socket 超时
			 */
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			
			httpClient = initHttpClient(httpParams);

			HttpResponse response = httpClient.execute(httpRequest);

			if (response.getStatusLine().getStatusCode() == 200) {
				/**
				 * 处理返回结果
				 */
				List<Cookie> tmp;
				// Same cookie rule as the first overload: only a non-empty store replaces the
				// saved list.
				tmp = ((AbstractHttpClient) httpClient).getCookieStore()
						.getCookies();
				if (tmp != null && tmp.size() > 0)
					mCookieList = tmp;

				String charset = HTTP.UTF_8;
				String strResult = EntityUtils.toString(response.getEntity(),
						charset);
				// 关闭连接
				if (httpClient != null){
					httpClient.getConnectionManager().shutdown();
				}
				return strResult;
			}else{
				Log.d("TAG", "http resp="+EntityUtils.toString(response.getEntity(),HTTP.UTF_8));
			}
		} catch (ConnectException ex) {
			Log.d("TAG",ex.toString());
			Log.d("TAG", "无法连接到网络！");
		} catch (SocketTimeoutException ex) {
			Log.d("TAG",ex.toString());
			Log.d("TAG", "连接超时");
		} catch (Exception e) {
			Log.d("TAG", e.toString());
			Log.d("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	/**
	 * Adds no fields of its own. On a 200 it replaces the saved cookies even with an empty list,
	 * which clears them for every later request.
	 */
	public String HttpRequest(String url, List<NameValuePair> queryParam,
			List<NameValuePair> nameValuePair, CookieStore cookieStore) {
		HttpClient httpClient = null;
		try {
			HttpPost httpRequest;
			if (queryParam != null && queryParam.size() > 0) {
				httpRequest = new HttpPost(url + "?"
						+ URLEncodedUtils.format(queryParam, HTTP.UTF_8));
			} else {
				httpRequest = new HttpPost(url);
			}

			if (nameValuePair != null && nameValuePair.size() > 0) {
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePair,
						HTTP.UTF_8));
			}

			if (mCookieList != null) {
				StringBuilder cookieHeader = new StringBuilder();
				for (int i = 0; i < mCookieList.size(); i++) {
					if (i > 0) cookieHeader.append("; ");
					cookieHeader.append(mCookieList.get(i)
							.getName()
							+ "=" + mCookieList.get(i).getValue());
					Log.d("TAG", mCookieList.get(i).getName());
				}
				if (cookieHeader.length() > 0) httpRequest.setHeader("Cookie", cookieHeader.toString());
			}
			
			/**
			 * 设置连接超时和 Socket 超时
			 */
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			
			httpClient = initHttpClient(httpParams);

			HttpResponse response = httpClient.execute(httpRequest);

			if (response.getStatusLine().getStatusCode() == 200) {
				/**
				 * 处理返回结果
				 */
				
				mCookieList = ((AbstractHttpClient) httpClient).getCookieStore()
				.getCookies();

				String charset = HTTP.UTF_8;
				String strResult = EntityUtils.toString(response.getEntity(),
						charset);
				// 关闭连接
				if (httpClient != null){
					httpClient.getConnectionManager().shutdown();
				}
				return strResult;
			}
		} catch (ConnectException ex) {
			Log.d("TAG",ex.toString());
			Log.d("TAG", "无法连接到网络！");
		} catch (SocketTimeoutException ex) {
			Log.d("TAG",ex.toString());
			Log.d("TAG", "连接超时");
		} catch (Exception e) {
			Log.d("TAG", e.toString());
			Log.d("TAG", "无法连接到网络！请确认网络功能是否已经开启！");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	public List<Cookie> GetCookieList() {
		return mCookieList;
	}
	
	/**
	 * The list set here becomes the Cookie header of every later request from any overload, and
	 * null sends none.
	 */
	public void SetCookieList(List<Cookie> cookieList){
		mCookieList = cookieList;
	}
	
	// A fresh client is built per call, since each request shuts down its connection manager
	public static synchronized HttpClient initHttpClient(
			final HttpParams params) {
		// Returns the stored client when one is set. Otherwise it builds a client on the caller's
		// params, and each caller shuts that client down after its request.
		if (client == null) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with nulls creates an empty store, which only satisfies the superclass
				// constructor, since SSLSocketFactoryImp makes its sockets from its own TLS
				// context.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
				// This verifier is the one createSocket applies to each layered TLS socket.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				// These settings are written into the caller's params object, which the connection
				// manager and client below then share.
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
						params, registry);
				// The connection manager and client share params, so the 20 s timeouts set by the
				// caller apply to both.
				return new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				e.printStackTrace();
				// If TLS setup throws, the fallback client uses the library's default scheme
				// registry instead of the custom factory.
				return new DefaultHttpClient(params);
			}
		}
		return client;
	}

	public static class SSLSocketFactoryImp extends SSLSocketFactory {
		/**
		 * Field initializers run after super(truststore), so a NoSuchAlgorithmException from
		 * getInstance surfaces from the constructor, which declares it.
		 */
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryImp(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Platform default trust managers validate the server certificate chain
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, then checks the host name. A mismatch
			// throws an IOException before the socket is returned.
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the TLS context for the superclass to connect.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
