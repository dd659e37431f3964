package com.drataza.magictext;

import android.content.Context;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Uploader {

	/**
	 * Used whenever the caller passes a null or empty api.
	 */
	public static String API_UPLOAD = "http://upload-host.example/mt/api/upload/upload_file.php";
	/**
	 * Volatile so that a cancel written by another thread is seen by the loops in post.
	 */
	public static volatile boolean UPLOADING = false;
	/**
	 * 1024 * 1000 * 8 = 8,192,000 bytes, the largest size validityCheck accepts.
	 */
	public static int MAX_LENGTH = 1024 * 1000 * 8;

	public static boolean validityCheck(Context context, String path) {
		boolean isValidity = false;
		if (path.equals("") || path.length() < 5) {
			PublicFunctions.Toast(context, context.getString(R.string.str_upload_filenotfound));
			return isValidity;
		}

		if (path.startsWith("content://")) {
			Uri uri = Uri.parse(path);
			path = PublicFunctions.getRealPathFromURI(context, uri);
		}

		path = path.replace("file://", "");
		File fl = new File(path);
		if (!fl.exists()) {
			PublicFunctions.Toast(context, context.getString(R.string.str_upload_filenotfound));
			return isValidity;
		} else if ((int) fl.length() < 1) {
			PublicFunctions.Toast(context, context.getString(R.string.str_upload_filesizeinvalid));
			return isValidity;
		} else if ((int) fl.length() > MAX_LENGTH) {
			PublicFunctions.Toast(context, context.getString(R.string.str_upload_filesizeinvalid));
			return isValidity;
		}

		isValidity = true;
		return isValidity;
	}

	/**
	 * The file part's filename is the file's own name; api falls back to API_UPLOAD when it is
	 * null or empty.
	 */
	public static String upload(Context context, String path, String type, ProgressBar pdg, String api) {
		if (api == null)
			api = API_UPLOAD;
		if (api.length() < 1)
			api = API_UPLOAD;
		String msg = "";
		if (path.startsWith("content://")) {
			Uri uri = Uri.parse(path);
			path = PublicFunctions.getRealPathFromURI(context, uri);
		}
		path = path.replace("file://", "");
		File fl = new File(path);

		UPLOADING = true;
		int status = Auth.auth(context);
		// Not-found and no-account both return the no-account string, an expired status goes on
		// like a pass, and any other status that is not a pass returns the error string.
		if (status == Auth.AUTH_NOT_FOUND || status == Auth.AUTH_NO_ACCOUNT) {
			return Auth.AUTH_NO_ACCOUNT + ";" + Auth.AUTH_NO_ACCOUNT_DESC;
		} else if (status == Auth.AUTH_EXPIRED) {} else if (status != Auth.AUTH_PASS) {
			return Auth.AUTH_ERROR + ";" + Auth.AUTH_ERROR_DESC;
		}

		try {
			// URLEncoder leaves letters and hyphens unchanged, so this value is sent as written.
			String name = URLEncoder.encode("Contect-Type", "utf-8");
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();
			params.put("NAME", name);
			params.put("IDENTITY", GeneralSettings.KEY_POSTER_WEB);
			params.put("TYPE", type);
			params.put("USER", GeneralSettings.account(context));
			files.put(fl.getName(), fl);
			msg = post(context, api, params, files, pdg);
		} catch (Exception e) {
			// Any exception, including IOException from post, becomes "-1;" plus the exception
			// text, and the flag is cleared.
			msg = "-1;" + e.toString();
			UPLOADING = false;
		}

		return msg;
	}

	/**
	 * Same as the overload above, except that flName is sent as the filename of the file part
	 * instead of the file's own name.
	 */
	public static String upload(Context context, String path, String type, ProgressBar pdg, String api, String flName) {
		if (api == null)
			api = API_UPLOAD;
		if (api.length() < 1)
			api = API_UPLOAD;
		String msg = "";
		if (path.startsWith("content://")) {
			Uri uri = Uri.parse(path);
			path = PublicFunctions.getRealPathFromURI(context, uri);
		}
		path = path.replace("file://", "");
		File fl = new File(path);

		UPLOADING = true;
		int status = Auth.auth(context);
		if (status == Auth.AUTH_NOT_FOUND || status == Auth.AUTH_NO_ACCOUNT) {
			return Auth.AUTH_NO_ACCOUNT + ";" + Auth.AUTH_NO_ACCOUNT_DESC;
		} else if (status == Auth.AUTH_EXPIRED) {} else if (status != Auth.AUTH_PASS) {
			return Auth.AUTH_ERROR + ";" + Auth.AUTH_ERROR_DESC;
		}

		try {
			String name = URLEncoder.encode("Contect-Type", "utf-8");
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();
			params.put("NAME", name);
			params.put("IDENTITY", GeneralSettings.KEY_POSTER_WEB);
			params.put("TYPE", type);
			params.put("USER", GeneralSettings.account(context));
			files.put(flName, fl);
			msg = post(context, api, params, files, pdg);
		} catch (Exception e) {
			msg = "-1;" + e.toString();
			UPLOADING = false;
		}

		return msg;
	}

	/**
	 * Sends text fields first and then each file part, separated by a random UUID boundary created
	 * for each request, and returns the response lines joined together. For 4xx and 5xx responses
	 * HttpURLConnection's getInputStream throws, so the IOException reaches the caller.
	 */
	public static String post(Context context, String actionUrl, Map<String, String> params, Map<String, File> files, ProgressBar pdg) throws IOException,
			InterruptedException {

		String cancel = "-2;UPLOAD CANCELLED.";
		String strReturn = "";
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--";
		String LINEND = "\r\n";
		String MULTIPART_FROM_DATA = "multipart/form-data";
		String CHARSET = "UTF-8";
		URL uri = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINEND);
			sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
			sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
			sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
			sb.append(LINEND);
			sb.append(entry.getValue());
			sb.append(LINEND);
			// Checked before the output stream is opened, so a cancel here returns before any body
			// bytes are written.
			if (!UPLOADING) {
				return cancel;
			}
		}
		DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
		outStream.write(sb.toString().getBytes());
		outStream.flush();

		if (files != null) {
			for (Map.Entry<String, File> file : files.entrySet()) {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(PREFIX);
				sb1.append(BOUNDARY);
				sb1.append(LINEND);
				sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey() + "\"" + LINEND);
				sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
				sb1.append(LINEND);
				outStream.write(sb1.toString().getBytes());

				int progress = 0;
				int TimesRead = 0;
				byte[] b = new byte[1024];
				int bytesRead;
				BufferedInputStream bufin = new BufferedInputStream(new FileInputStream(file.getValue()));
				// The bar's maximum is the file length in bytes; progress is pushed every 50
				// chunks of 1024 bytes, that is every 51,200 bytes.
				if (pdg != null) {
					pdg.setMax((int) file.getValue().length());
					pdg.setProgress(0);
				}
				while (true) {
					bytesRead = bufin.read(b);
					if (bytesRead == -1) {
						break;
					}

					outStream.write(b, 0, bytesRead);
					outStream.flush();
					progress += bytesRead;

					if (pdg != null) {
						if (++TimesRead == 50) {
							pdg.setProgress(progress);
							TimesRead = 0;
						}
					}

					// Checked after every chunk, so a cancel stops within one 1024-byte write,
					// drops the connection and closes the file.
					if (!UPLOADING) {
						conn.disconnect();
						bufin.close();
						return cancel;
					}
				}
				if (!UPLOADING) {
					conn.disconnect();
					bufin.close();
					return cancel;
				}

				bufin.close();
				outStream.write(LINEND.getBytes());
			}
		}
		// Closing delimiter; for boundary "abc" it is "--abc--\r\n".
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
		outStream.write(end_data);
		outStream.flush();

		int res = conn.getResponseCode();
		InputStream in = conn.getInputStream();
		InputStreamReader isReader = new InputStreamReader(in);
		BufferedReader bufReader = new BufferedReader(isReader);
		String line = null;
		String data = "";
		// Lines are joined with no separators, so a response "a\nb" returns "ab".
		while ((line = bufReader.readLine()) != null) {
			data += line;
		}

		if (res == 200) {
			int ch;
			StringBuilder sb2 = new StringBuilder();
			while ((ch = in.read()) != -1) {
				sb2.append((char) ch);
			}
		}
		outStream.close();
		bufReader.close();
		conn.disconnect();
		strReturn = data;
		// Cleared on completion so the next upload and any cancel check start fresh.
		UPLOADING = false;
		return strReturn;
	}
}
