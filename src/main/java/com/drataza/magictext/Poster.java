/*
 * Sends form-encoded POST requests and returns the reply as text. doPost builds a fresh client
 * through getHttpClient on every call and shuts its connection manager down afterwards, so no
 * client is reused between calls. Failures come back as "negative code;detail" strings instead of
 * exceptions, and getPostResult or a caller's own split on ';' picks the parts apart.
 */
package com.drataza.magictext;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Poster {
	public static String API_LOGIN_N="http://api.example/mt/api/postdata/login_n.php";
	public static String API_LOGIN_P="https://api.example/mt/api/postdata/login_p.php";
	public static String API_REGISTER="https://api.example/mt/api/postdata/register.php";
	public static String API_GETTHMNAIL="https://api.example/mt/api/postdata/thnailseeker.php";
	public static String API_GETATTACHURL="https://api.example/mt/api/postdata/keytoattachurl.php";
	public static String API_WALLPAPERVERSION="http://api.example/mt/settings/wallpaper.php";
	
	private HttpClient httpClient;
	private HttpParams httpParams;
	/**
	 * A 200 response returns the body as is. Other statuses give "-2;" plus the status line,
	 * protocol errors "-3;", IO errors "-4;" and anything else "-5;", each followed by the
	 * exception message. The method therefore never throws those and never returns null.
	 */
	public String doPost(String path, List<NameValuePair>valuePairs) {
		getHttpClient();
        String strResult = "";
        HttpPost httpRequest = new HttpPost(path);
        try {
           httpRequest.setEntity(new UrlEncodedFormEntity(valuePairs,"UTF-8")); 
           HttpResponse httpResponse = httpClient.execute(httpRequest);
           if (httpResponse.getStatusLine().getStatusCode() == 200)strResult = EntityUtils.toString(httpResponse.getEntity());
           else strResult="-2;"+httpResponse.getStatusLine().toString();
        } catch (ClientProtocolException e) { 
           strResult = "-3;"+e.getMessage();
           e.printStackTrace();
        } catch (IOException e) {
           strResult = "-4;"+e.getMessage();
           e.printStackTrace();
        }catch (Exception e){
           strResult = "-5;"+e.getMessage();
           e.printStackTrace();
        }
        // Shutdown frees the connections, which is why each call needs a new client.
        httpClient.getConnectionManager().shutdown();
        return strResult;
	}
	/**
	 * Sets 20-second connect and read timeouts, an 8192-byte socket buffer, redirect following and
	 * a fixed browser user agent. The client is stored in the field for doPost.
	 */
	public HttpClient getHttpClient(){
		httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
	    HttpConnectionParams.setSoTimeout(httpParams, 20000);
	    HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
	    HttpClientParams.setRedirecting(httpParams, true);
	
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
	    HttpProtocolParams.setUserAgent(httpParams, userAgent); 
	    httpClient = new DefaultHttpClient(httpParams);
	     return httpClient;
	}
	
	/**
	 * Trims, splits on ';' and returns the requested part, or "" when the index is out of range.
	 * For example "-2;HTTP/1.1 404 Not Found" with part 0 gives "-2", and with part 5 gives "".
	 */
	static String getPostResult(String result,int part){
		String[] transfer=result.trim().split(";");
		if(transfer==null) return "";
		if(transfer.length>part)return transfer[part];
		else return "";
	}
}
