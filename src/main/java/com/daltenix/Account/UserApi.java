/*
 * Wraps a set of account, device and update HTTP endpoints behind a single shared instance, plus a
 * blocking file download that reports progress through an Android Handler. Each request method
 * starts its own thread and builds a list of name/value pairs. It sends them through HttpManager
 * and parses the JSON reply. It then calls a listener interface, on that background thread, with
 * the server's "Ret" code, or with -3 when there was no reply or it was not valid JSON. Passwords
 * are sent as lowercase MD5 hex strings produced by Md5, and device payload bytes travel as Base64
 * text.
 */
package com.daltenix.Account;

import android.location.Location;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.zennevex.Common;
import com.zennevex.activity.IFishTankApp;
import com.daltenix.HttpManager;
import com.daltenix.SharedPreferencesUtil;
import com.daltenix.Utils.Gps;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {

	/**
	 * Base address that each account endpoint name is appended to, e.g. UserUrl + "Login"; it is
	 * fixed when the class loads, and every request method except ProductIdGet and FindByLoc uses
	 * it.
	 */
	private static final String UserUrl=Common.userUrl;	

	/**
	 * Created eagerly when the class is first loaded, so getInstance never returns null and needs
	 * no locking.
	 */
	private static UserApi instance = new UserApi();

	/**
	 * Cleared at the start of each download and read after each chunk is written; once true, the
	 * loop stops, the bytes written so far stay in the file and the method still returns true.
	 */
	private boolean mCancelDownload;
	/**
	 * Percentage of the expected length received so far, recomputed after every read and sent as
	 * arg2 of each progress message.
	 */
	private int mDownloadProgress;
	HttpManager mHttpManager;
	/**
	 * Receives the download progress messages; while null, DownloadFileFromUrl still saves the
	 * file but reports nothing.
	 */
	public Handler mHandler = null;
	/**
	 * Used as the what of every progress message; arg1 is DOWNLOADING while bytes arrive and
	 * DOWNLOAD_DONE once the stream ends.
	 */
	public static final int MSG_WHAT_USERAPI = 10;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_DONE = 2;
	/**
	 * Matches the Ret value that GetDevList, GetUser and ProductIdGet treat as success before
	 * parsing the Data field.
	 */
	public static final int RESULT_SUCCESS = 0;

	/**
	 * Runs once, from the static initializer, so every request goes through the single HttpManager
	 * instance.
	 */
	private UserApi() {
		mHttpManager = HttpManager.getInstance();
	}

	public static UserApi getInstance() {
		return instance;
	}

	/**
	 * Must be set before DownloadFileFromUrl starts to see any progress; messages are handled on
	 * the handler's own looper thread, not the download thread.
	 */
	public void SetHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Runs on the calling thread and blocks until the stream ends, fails or is cancelled; Android
	 * rejects network I/O on the main thread, so call it from a worker thread. It returns false
	 * for a malformed URL or any IOException, and true otherwise, including after a cancel.
	 */
	public boolean DownloadFileFromUrl(String SavePath, String SaveFileName, String DownloadUrl) {
		mCancelDownload = false;
		HttpURLConnection connection = null;
		InputStream input = null;
		FileOutputStream fileOutputStream = null;
		try {
			URL url = new URL(DownloadUrl);

			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// 获取文件大小
			int FileLength = connection.getContentLength();
			input = connection.getInputStream();

			// 存放目录
			File file1 = new File(SavePath);
			// 判断此路径是否存在，不存在则创建
			if (!file1.exists()) {
				// mkdir creates only the last directory level; if a parent is missing it returns
				// false, the FileOutputStream below then throws, and the method returns false.
				file1.mkdir();
			}
			// 待下载完成的文件
			File file = new File(SavePath, SaveFileName);
			// FileOutputStream truncates an existing file of the same name, so a repeated download
			// replaces it rather than appending.
			fileOutputStream = new FileOutputStream(file);
			int hasRead = 0;
			// Reads at most 1024 bytes per pass, so progress is recomputed and a message is sent
			// about once per kilobyte.
			byte buffer[] = new byte[1024];
			int sum = 0;
			do {
				hasRead = input.read(buffer);
				// 通知下载进度
				sum += hasRead;
				// 计算当前的下载进度
				mDownloadProgress = (int) ((((float) sum) / FileLength) * 100);
				// 通过Handler发送下载进度
				if (mHandler != null) {
					// Example: with a content length of 2048, after two full reads sum is 2048 and
					// progress is 100; after one it is 50, sent as a DOWNLOADING message.
					if (hasRead > 0) {
						mHandler.obtainMessage(MSG_WHAT_USERAPI, DOWNLOADING, mDownloadProgress, null).sendToTarget();
					} else {
						// At end of stream the DONE message carries the last computed progress,
						// then the loop exits before anything more is written.
						mHandler.obtainMessage(MSG_WHAT_USERAPI, DOWNLOAD_DONE, mDownloadProgress, null).sendToTarget();
						break;
					}
				}
				// Ends the loop at end of stream when no handler is set, since the break above
				// only runs inside the handler branch.
				if (hasRead <= 0) {
					break;
				}

				// The chunk is written before the cancel flag is checked, so the bytes just read
				// are never lost when a cancel arrives.
				fileOutputStream.write(buffer, 0, hasRead);
				if (mCancelDownload == true) {
					break;
				}

			} while (true);
			// These explicit closes are repeated in the finally block; closeQuietly tolerates the
			// second close, and the finally block also covers the exception paths.
			fileOutputStream.close();
			input.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Output is closed before input so the file is flushed even if closing the network
			// stream fails; the connection is released last.
			closeQuietly(fileOutputStream);
			closeQuietly(input);
			if (connection != null) {
				connection.disconnect();
			}
		}

		return true;
	}

	/**
	 * Accepts null so the finally block can call it for resources that were never opened; an
	 * IOException is printed rather than thrown, so the remaining cleanup still runs.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ret is the server's "Ret" value, or -3 when the request returned null or the reply was not
	 * JSON.
	 */
	public interface RegisterRsp {
		void OnResult(int Ret);
	}

	/**
	 * Sends the user name, hashed password, phone number and the verification code the user
	 * received; the result arrives later through Rsp on a background thread.
	 */
	public void Register(final String UserName, final String Pwd, final String Tel,
			final String VerifyCode, final RegisterRsp Rsp) {

		// A new thread per call means concurrent calls are not ordered against each other, and Rsp
		// is invoked on this thread, so UI work must be posted back by the listener.
		new Thread(new Runnable() {
			public void run() {

				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("User", UserName));
				// Only the MD5 hex digest of the password leaves the device, never the plain text.
				parameterList.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
				parameterList.add(new BasicNameValuePair("Tel", Tel));
				parameterList.add(new BasicNameValuePair("VerifyCode", VerifyCode));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "Register", commParameterList, parameterList);
				Log.d("TAG", StrResponse+"");
				// When Rsp is null the request is still sent, but its result is discarded.
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							// optInt returns 0 when "Ret" is missing or not a number, so a reply
							// without it is reported as 0.
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reached when the response is null or JSON parsing threw; -3 is this class's
					// code for "no usable reply".
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface UpdateRsp {
		void OnResult(int Ret);
	}

	/**
	 * NickName is optional; Pwd and OldPwd are sent as a pair only when Pwd is non-null, so a
	 * nickname-only change passes null for both passwords.
	 */
	public void Update(final String NickName, final String Pwd, final String OldPwd, final UpdateRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				// commParameterList is built here, but the request below uses the one-list
				// HttpRequest overload, so only parameterList is passed.
				AddBaicInfo(commParameterList, parameterList);
				if (NickName != null) {
					parameterList.add(new BasicNameValuePair("NickName", NickName));
				}
				if (Pwd != null) {
					parameterList.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
					parameterList.add(new BasicNameValuePair("OldPwd", Md5(OldPwd)));
				}

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "Update", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface ModifyRsp {
		void OnResult(int Ret);
	}

	/**
	 * Both the new and the old password are hashed the same way, so the server compares digests
	 * rather than plain text.
	 */
	public void Modify(final String Pwd, final String OldPwd, final ModifyRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
				parameterList.add(new BasicNameValuePair("OldPwd", Md5(OldPwd)));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "Modify", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							Log.d("--setPw","Str=="+StrResponse);
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface LoginRsp {
		void OnResult(int Ret, String Data);
	}

	/**
	 * On a parsed reply Data is handed over as JSON text from toString, whether it is an object or
	 * an array, and the listener parses it itself.
	 */
	public void Login(final String User, final String Pwd, final LoginRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("User", User));
				parameterList.add(new BasicNameValuePair("Pwd", Md5(Pwd)));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "Login", commParameterList, parameterList);
				Log.d("--login*StrResponse", "" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Log.d("--login js", "" + js.toString());
							// opt returns null when "Data" is absent, so the listener gets the Ret
							// code with null Data instead of an exception.
							if (js.opt("Data") != null) {
								Log.d("--login js1", "" + js.opt("Data").toString());
								Rsp.OnResult(js.optInt("Ret"), js.opt("Data").toString());
							}
							else {
								Rsp.OnResult(js.optInt("Ret"), null);
							}							
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface LogoutRsp {
		void OnResult(int Ret);
	}

	/**
	 * Sends no endpoint-specific pairs and uses the one-list overload, so the request carries only
	 * what parameterList holds.
	 */
	public void Logout(final LogoutRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "Logout", parameterList);
				Log.d("--logout", "Resp:" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							Log.d("-logout", "Resp:" + StrResponse);
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface SmsSendVerifyCodeRsp {
		void OnResult(int Ret);
	}

	/**
	 * Sends a phone number and a code to the SMS endpoint together with the hourly Mac value
	 * computed below.
	 */
	public void SmsSendVerifyCode(final String Tel, final String VerifyCode, final SmsSendVerifyCodeRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("Tel", Tel));
				parameterList.add(new BasicNameValuePair("VerifyCode", VerifyCode));
				// Hours since the Unix epoch XORed with a fixed constant, so every call within the
				// same clock hour sends the same Mac, and the value changes once per hour.
				long Mac = (System.currentTimeMillis() / 1000 / 3600) ^ 0x20180512;
				parameterList.add(new BasicNameValuePair("Mac", "" + Mac));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "SmsSendVerifyCode", commParameterList,
						parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface SmsGetVerifyCodeRsp {
		void OnResult(int Ret, String VerifyCode);
	}

	/**
	 * Mode is sent as decimal text; on a parsed reply the code is read from the nested "Data"
	 * object.
	 */
	public void SmsGetVerifyCode(final String Tel, final int Mode, final SmsGetVerifyCodeRsp Rsp) {
		new Thread(new Runnable() {

			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("Tel", Tel));
				parameterList.add(new BasicNameValuePair("Mode", "" + Mode));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "SmsGetVerifyCode", commParameterList,
						parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							Log.d("--vcode", "Resp:" + StrResponse);
							JSONObject js = new JSONObject(StrResponse);
							// optJSONObject returns null when "Data" is missing or is not an
							// object; in that case the listener gets the Ret code with a null
							// code.
							JSONObject jsArray = js.optJSONObject("Data");
							if (jsArray != null) {
								// optString yields an empty string when "VerifyCode" is missing
								// inside Data, so the listener can receive "" rather than null.
								Rsp.OnResult(js.optInt("Ret"), jsArray.optString("VerifyCode"));
							} else {
								Rsp.OnResult(js.optInt("Ret"), null);
							}
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	/**
	 * Fixes Mode at 1, adds the hourly Mac, and reads "VerifyCode" from the top level of the reply
	 * rather than from "Data" as the other overload does.
	 */
	public void SmsGetVerifyCode(final String Tel, final SmsGetVerifyCodeRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("Tel", Tel));
				parameterList.add(new BasicNameValuePair("Mode", "" + 1));
				// Same hourly value as in SmsSendVerifyCode; see the comment there.
				long Mac = (System.currentTimeMillis() / 1000 / 3600) ^ 0x20180512;
				parameterList.add(new BasicNameValuePair("Mac", "" + Mac));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "SmsGetVerifyCode", commParameterList,
						parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							// optString returns "" when the key is absent, so a reply without a
							// code yields "" here, not null.
							Rsp.OnResult(js.optInt("Ret"), js.optString("VerifyCode"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface RegPushInfoRsp {
		void OnResult(int Ret);
	}

	/**
	 * Registers a push channel for this client; "Os" is always sent as "0", and the other three
	 * values are passed through unchanged.
	 */
	public void RegPushInfo(final String VerCode, final String Vendor, final String PushId,
			final RegPushInfoRsp Rsp) {
		new Thread(new Runnable() {

			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("VerCode", VerCode));
				parameterList.add(new BasicNameValuePair("Vendor", Vendor));
				parameterList.add(new BasicNameValuePair("PushId", PushId));
				parameterList.add(new BasicNameValuePair("Os", "" + 0));

				Log.d("ssTAG", "Resp:" + parameterList.toString());
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "RegPushInfo", commParameterList,
						parameterList);
				Log.d("ssTAG", "Resp:" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface CheckUserRsp {
		void OnResult(int Ret);
	}

	/**
	 * Sends only the user name; the meaning of the returned Ret is left to the listener.
	 */
	public void CheckUser(final String UserName, final CheckUserRsp Rsp) {
		new Thread(new Runnable() {

			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("User", UserName));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "CheckUser", commParameterList, parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface ResetPwdRsp {
		void OnResult(int Ret);
	}

	/**
	 * Same parameters as Register, sent to ResetPwd; the new password is hashed before sending.
	 */
	public void ResetPwd(final String UserName, final String Pwd, final String Tel, final String VerifyCode,
			final ResetPwdRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("User", UserName));
				parameterList.add(new BasicNameValuePair("Pwd", Md5(Pwd)));
				parameterList.add(new BasicNameValuePair("Tel", Tel));
				parameterList.add(new BasicNameValuePair("VerifyCode", VerifyCode));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "ResetPwd", commParameterList, parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.optInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	private void AddBaicInfo(List<NameValuePair> commParameterList, List<NameValuePair> parameterList) {

	}

	private InputStream GetInputStreamFromUrl(String DownloadUrl) throws IOException {
		URL url = new URL(DownloadUrl);
		HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
		InputStream in = urlconn.getInputStream();
		return in;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the input, or "" if the MD5 algorithm cannot
	 * be obtained. Each char is cast to one byte, keeping only its low 8 bits, so for ASCII text
	 * the result equals the MD5 of the UTF-8 bytes.
	 */
	public static String Md5(String plainText) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] cha = plainText.toCharArray();
		byte[] by = new byte[cha.length];
		for (int i = 0; i < cha.length; i++) {
			by[i] = (byte) cha[i];
		}
		byte[] b = md.digest(by);
		StringBuffer buf = new StringBuffer();
		for (int offset = 0; offset < b.length; offset++) {
			// Java bytes are signed; adding 256 maps -128..-1 to 128..255, so byte -1 becomes 255
			// and prints as "ff".
			int i = b[offset];
			if (i < 0)
				i += 256;
			// Pads single hex digits so every byte takes two characters, e.g. 10 becomes "0a"
			// rather than "a".
			if (i < 16)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}

		return buf.toString();
	}

	/**
	 * The three lists run in parallel: index i of Items, Attrs and sAttrs all describe the same
	 * device from the reply array.
	 */
	public interface GetDevListRsp {
		void OnResult(int Ret, List<DevItem> Items, List<Map<String, Integer>> Attrs, List<Map<String, String>> sAttrs);
	}

	/**
	 * Uses the one-list overload and, on Ret 0, turns each element of the "Data" array into a
	 * DevItem and two attribute maps.
	 */
	public void GetDevList(final GetDevListRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "GetDevList", parameterList);
				Log.d("--dev-str", "" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Log.d("--dev-list", "" + js.toString());
							int Ret = js.optInt("Ret");
							// Only Ret 0 is parsed; any other code is passed straight to the
							// listener with all three lists null.
							if (Ret == 0) {
								List<DevItem> Items = new ArrayList<DevItem>();
								List<Map<String, Integer>> Attrs = new ArrayList<Map<String, Integer>>();
								JSONArray jsArray = js.optJSONArray("Data");
								List<Map<String, String>> string_Attrs = new ArrayList<Map<String, String>>();
								if (jsArray != null) {
									for (int i = 0; i < jsArray.length(); i++) {
										DevItem Item = new DevItem();
										JSONObject jsItem = jsArray.optJSONObject(i);
										// Uid is not filled from the reply, so DevItems built here
										// carry only Model, Type, Pid and Data.
										Item.Model = jsItem.optString("Model");
										Item.Type = jsItem.optInt("DevType");
										String Data = jsItem.optString("DevData");
										// Integer attributes per device; optInt stores 0 for any
										// of the three keys that is missing.
										Map<String, Integer> _Attr = new HashMap<String, Integer>();
										_Attr.put("DevType", jsItem.optInt("DevType"));
										_Attr.put("ShareStatus", jsItem.optInt("ShareStatus"));
										_Attr.put("Privilege", jsItem.optInt("Privilege"));

										Attrs.add(_Attr);

										Map<String, String> _sAttr = new HashMap<String, String>();
										_sAttr.put("ProductId", "" + jsItem.optString("ProductId"));
										string_Attrs.add(_sAttr);

										Item.Pid = jsItem.optString("ProductId");
										// optString gives "" when DevData is missing, and decoding
										// "" gives an empty byte array.
										Item.Data = Base64.decode(Data, Base64.DEFAULT);
										Items.add(Item);
									}
									Rsp.OnResult(0, Items, Attrs, string_Attrs);
									return;
								}
								// Ret 0 with no "Data" array still reports success, but with null
								// lists, so listeners must check for null even on code 0.
								Rsp.OnResult(0, null, null, null);
								return;
							}
							Rsp.OnResult(Ret, null, null, null);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null, null, null);
				}
			}
		}).start();
	}

	public interface GetUserRsp {
		void OnResult(int Ret, User Info);
	}

	/**
	 * On Ret 0 the "Data" object is copied into a new User; other codes reach the listener with a
	 * null User.
	 */
	public void GetUser(final GetUserRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "GetUser", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							int Ret = js.optInt("Ret");
							if (Ret == 0) {
								List<User> Items = new ArrayList<User>();
								JSONObject jsItem = js.optJSONObject("Data");
								User Item = new User();
								// optString fills "" for any field missing from Data; the reply
								// key "Description" lands in Desc, and Pwd is left unset.
								Item.User = jsItem.optString("User");
								Item.NickName = jsItem.optString("NickName");
								Item.Tel = jsItem.optString("Tel");
								Item.EMail = jsItem.optString("EMail");
								Item.Desc = jsItem.optString("Description");
								Rsp.OnResult(0, Item);
								return;
							}
							Rsp.OnResult(Ret, null);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	/**
	 * Plain holder filled by GetUser; its public fields are read and written directly.
	 */
	public static class User {
		public String User;
		public String NickName;
		public String Pwd;
		public String Tel;
		public String EMail;
		public String Desc;
	}

	public interface GetRecordRsp {
		void OnResult(int Ret, JSONObject js);
	}

	/**
	 * Device record exchanged with the server: AddOrUpdateDev sends Uid as DeviceId and Data as
	 * Base64 text, and GetDevList fills it from a reply.
	 */
	public static class DevItem {
		public String Uid;
		public String Model;
		public String Pid;
		public int Type;
		public byte[] Data;
	}

	public interface CheckNewVersionRsp {
		void OnResult(int Ret, JSONObject response);
	}

	public interface AddOrUpdateDevRsp {
		void OnResult(int Ret, JSONObject js);
	}

	/**
	 * Builds its own pairs without AddBaicInfo and returns the whole parsed reply to the listener,
	 * alongside the Ret code.
	 */
	public void AddOrUpdateDev(final DevItem Item, final String Productid, final AddOrUpdateDevRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();

				// 添加参数，用设置数据
				// 添加当前位置
				Location loc = Gps.getInstance(IFishTankApp.mContext).GetLocation();

				// Example: a fix at latitude 22.5 and longitude 113.9 is sent as
				// "22.500000,113.900000,0.000000"; without a fix, no Location pair is sent.
				if (loc != null) {
					String locStr = String.format("%f,%f,%f", loc.getLatitude(), loc.getLongitude(), 0.0);
					parameterList.add(new BasicNameValuePair("Location", locStr));
					Log.d("TAG", "location:" + locStr);
				}
				// ProductId is sent only when it is non-null and non-empty.
				if (Productid != null && !Productid.equals("")) {
					parameterList.add(new BasicNameValuePair("ProductId", "" + Productid));
				}

				// String concatenation turns a null Uid into the text "null" rather than throwing.
				parameterList.add(new BasicNameValuePair("DeviceId", "" + Item.Uid));
				parameterList.add(new BasicNameValuePair("Type", "" + Item.Type));
				// NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
				String Data = Base64.encodeToString(Item.Data, Base64.NO_WRAP);
				parameterList.add(new BasicNameValuePair("Data", "" + Data));
				Log.d("--add updata", "list" + parameterList.toString());
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "AddOrUpdateDev", parameterList);

				if (Rsp != null) {
					if (StrResponse != null) {
						try {

							Log.d("--add updata", "Resp:" + StrResponse);
							JSONObject js = new JSONObject(StrResponse);
							// getInt throws when "Ret" is missing or not numeric, which lands in
							// the catch and produces -3, unlike the optInt calls in the account
							// methods.
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface AddOrUpdateMemberRsp {
		void OnResult(int Ret);
	}

	/**
	 * Grants the named user access to the listed device ids by sending them as one joined string.
	 */
	public void AddOrUpdateMember(final String User, final List<String> DoorLockDeviceIdList,
			final AddOrUpdateMemberRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Example: ids ["a","b"] become "a;b;", with a trailing separator; a null list
				// sends an empty string.
				String DeviceIdList = "";
				if (DoorLockDeviceIdList != null) {
					for (String id : DoorLockDeviceIdList) {
						DeviceIdList += id + ";";
					}
				}
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);

				// 发送HTTP请求
				parameterList.add(new BasicNameValuePair("User", User));
				parameterList.add(new BasicNameValuePair("DeviceIdList", DeviceIdList));
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "AddOrUpdateMember", commParameterList,
						parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							// getInt here means a reply without a numeric "Ret" reports -3 rather
							// than 0.
							Rsp.OnResult(js.getInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	public interface GetMemberRsp {
		void OnResult(int Ret, JSONObject jsResponse);
	}

	/**
	 * Passes the whole parsed reply to the listener, so the caller reads the member data from it
	 * directly.
	 */
	public void GetMember(final GetMemberRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "GetMember", commParameterList, parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface GetMemberDevRsp {
		void OnResult(int Ret, JSONObject jsResponse);
	}

	/**
	 * Sends the user name and returns the full parsed reply, as GetMember does.
	 */
	public void GetMemberDev(final String User, final GetMemberDevRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("User", User));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "GetMemberDev", commParameterList,
						parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface DelDevRsp {
		void OnResult(int Ret);
	}

	/**
	 * Sends Type as decimal text together with the device id, using the one-list overload.
	 */
	public void DelDev(final String DeviceId, final int Type, final DelDevRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);

				parameterList.add(new BasicNameValuePair("Type", "" + Type));

				parameterList.add(new BasicNameValuePair("DeviceId", DeviceId));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "DelDev", parameterList);

				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							Log.d("TAG", "Resp:" + StrResponse);
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.getInt("Ret"));
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3);
				}
			}
		}).start();
	}

	/**
	 * Sends the app id and the current version code and name; the listener receives the full reply
	 * to decide whether to update.
	 */
	public void CheckNewVersion(final String AppId, final String CurrentVerCode, final String CurrentVerName,
			final CheckNewVersionRsp Rsp) {
		new Thread(new Runnable() {
			public void run() {
				// 封装通用参数
				List<NameValuePair> commParameterList = new ArrayList<NameValuePair>();
				// 附加参数
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				AddBaicInfo(commParameterList, parameterList);
				parameterList.add(new BasicNameValuePair("AppId", AppId));
				parameterList.add(new BasicNameValuePair("VerCode", CurrentVerCode));
				parameterList.add(new BasicNameValuePair("VerName", CurrentVerName));

				// 发送HTTP请求
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "CheckNewVersion", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface GetUserByDeviceRsp {
		void OnResult(int Ret, String User);
	}

	/**
	 * Sends only ProductId and DeviceId, with no AddBaicInfo; on a parsed reply Data is passed as
	 * JSON text, or as null when absent.
	 */
	public void GetUserByDeviceId(final String ProductId, final String DeviceId, final GetUserByDeviceRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("ProductId", ProductId));
				parameterList.add(new BasicNameValuePair("DeviceId", DeviceId));
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "GetUserByDeviceId", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Log.d("--admin", "js:" + js.toString());
							if (js.opt("Data")!=null) {
								Rsp.OnResult(js.getInt("Ret"), js.opt("Data").toString());
								Log.d("--admin js1", "" + js.opt("Data").toString());
							}
							else {
								Rsp.OnResult(js.getInt("Ret"), null);
							}
								
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface ShareDeviceRsp {
		void OnResult(int Ret, JSONObject jsResopnse);
	}

	/**
	 * Posts to the "ShareDev" endpoint, not "ShareDevice"; Act is sent as decimal text, and the
	 * listener gets the full reply.
	 */
	public void ShareDevice(final String ProductId, final String DeviceId, final String TargetUser, final int Act,
			final ShareDeviceRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("ProductId", ProductId));
				parameterList.add(new BasicNameValuePair("DeviceId", DeviceId));
				parameterList.add(new BasicNameValuePair("TargetUser", TargetUser));
				parameterList.add(new BasicNameValuePair("Act", Act + ""));
				String StrResponse = mHttpManager.HttpRequest(UserUrl + "ShareDev", parameterList);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							Log.d("--shareDev", "" + js.toString());
							Rsp.OnResult(js.getInt("Ret"), js);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	public interface ProDeviceRsp {
		void OnResult(int Ret, List<Map<String, String>> Info);
	}

	/**
	 * Queries a separate product endpoint from Common rather than UserUrl. On Ret 0 it stores the
	 * raw reply in shared preferences under "All_dev_info" before calling the listener, so the
	 * cache holds the latest successful reply even if the listener fails.
	 */
	public void ProductIdGet(final List<String> ProductId, final ProDeviceRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				String Id = "";
				// Joins ids as "p1;p2;" with a trailing separator; an empty list sends an empty
				// string.
				for (String pid : ProductId) {
					Id += pid + ";";
				}

				parameterList.add(new BasicNameValuePair("ProductIdList", Id));
				Log.d("--pro", "Resp:" + parameterList);
				String StrResponse = mHttpManager.HttpRequest(Common.prouctidUrl, parameterList);
				Log.d("--pro", "st==" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							int Ret = js.optInt("Ret");

							if (Ret == 0) {
								JSONArray jsArray = js.optJSONArray("Data");
								List<Map<String, String>> string_Attrs = new ArrayList<Map<String, String>>();

								if (jsArray != null) {
									for (int i = 0; i < jsArray.length(); i++) {
										JSONObject jsItem = jsArray.optJSONObject(i);
										Map<String, String> _sAttr = new HashMap<String, String>();
										_sAttr.put("ProductId", jsItem.optString("ProductId"));
										_sAttr.put("Model", jsItem.optString("Model"));
										// Read and stored under the key "Venodr" exactly as
										// spelled; callers must use the same spelling to look it
										// up.
										_sAttr.put("Venodr", jsItem.optString("Venodr"));
										_sAttr.put("ProductName", jsItem.optString("ProductName"));

										string_Attrs.add(_sAttr);

									}
								}

								SharedPreferencesUtil.putString(IFishTankApp.mContext, "All_dev_info", StrResponse);
								String all_dev_info = SharedPreferencesUtil
										.getString(IFishTankApp.mContext, "All_dev_info");

								Rsp.OnResult(js.getInt("Ret"), string_Attrs);
								return;
							}
							// Any non-zero Ret leaves the cached "All_dev_info" untouched and
							// gives the listener a null list.
							Rsp.OnResult(Ret, null);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

	/**
	 * Reuses GetUserByDeviceRsp as its listener type; the String it receives is the reply's "Data"
	 * array as JSON text, or null.
	 */
	public void FindByLoc(final GetUserByDeviceRsp Rsp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				Location loc = Gps.getInstance(IFishTankApp.mContext).GetLocation();
				if (loc != null) {
					String locStr = String.format("%f,%f,%f", loc.getLatitude(), loc.getLongitude(), 0.0);
					parameterList.add(new BasicNameValuePair("Location", locStr));
					Log.d("--location", "location:" + locStr);
				}
				else {
					// Without a location fix it sends "0,0", two fields, whereas a known position
					// sends three comma-separated values.
					parameterList.add(new BasicNameValuePair("Location", 0+","+0));
				}				
				Log.d("--location", "list:" + parameterList.toString());
				String StrResponse = mHttpManager.HttpRequest("http://api.vendor.example/IotV1/public/index.php/api/Retailer/FindByLoc", parameterList);
				Log.d("--location", "js:" + StrResponse);
				if (Rsp != null) {
					if (StrResponse != null) {
						try {
							JSONObject js = new JSONObject(StrResponse);
							JSONArray jsArray = js.optJSONArray("Data");
							// optJSONArray returns null when "Data" is missing or is not an array;
							// the listener then gets the Ret code with null.
							if (jsArray != null) {
								Rsp.OnResult(js.getInt("Ret"), jsArray.toString());
							} else {
								Rsp.OnResult(js.getInt("Ret"), null);
							}
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(-3, null);
				}
			}
		}).start();
	}

}
