/*
 * Sends WebCommand requests to a server on a background thread and hands the parsed JSON reply, or
 * a failure code, back to the command through executeCommandDone. sendCommand copies the server's
 * access token and UID onto the command, attaches a new HttpThread, hands a command already marked
 * done to reuseCommand, and starts the thread. The thread takes a form-encoded HttpURLConnection
 * post when the command has no send photo, and a multipart Apache HttpClient request when it has
 * one. Both paths read the whole reply as text. An empty reply is reported as
 * COMMAND_RESULT_FAIL_EMPTY_RESULT; otherwise the reply is parsed as JSON and passed on with
 * result 0. buildURI and encodeUrl add the command's Bundle params as a query string, and only the
 * HttpClient path uses them.
 */
package com.talmetro.web;

import android.net.Uri;
import android.os.Bundle;

import com.talmetro.tools.LOG;
import com.talmetro.tools.Utils;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.UserUpdateCommand;
import com.talmetro.web.command.WebCommand;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class TalmetroWebServerHandler
{
	/**
	 * Tag passed to every LOG call in this class.
	 */
	private static final Class CLASS = TalmetroWebServerHandler.class;
	/**
	 * Connect timeout in milliseconds (30,000), used only on the multipart path; the form path
	 * sets just a read timeout taken from the command.
	 */
	public static final int CONNECTION_TIME_OUT = 30*1000;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Supplies the access token and UID that are copied onto each command before it is sent.
	 */
	protected TalmetroWebServer mTalmetroWebServer;
	
	
	public TalmetroWebServerHandler(TalmetroWebServer webServer)
	{
		mTalmetroWebServer = webServer;
	}


	public void sendCommand(WebCommand webCommand)
	{
		execute(webCommand);
	}


	/**
	 * The token, UID and thread are set before reuseCommand runs and before start, so the worker
	 * sees a fully prepared command. Each call starts a new thread, so executeCommandDone runs off
	 * the caller's thread.
	 */
	private void execute(WebCommand webCommand)
	{
		webCommand.setCommandAccessToken(mTalmetroWebServer.getAccessToken());
		webCommand.setCommandUID(mTalmetroWebServer.getUID());
		HttpThread t = new HttpThread(webCommand, HttpThread.HTTP_METHOD_POST);
		webCommand.setCommandThread(t);
		if(webCommand.isCommandDone())
		{
			webCommand.reuseCommand();
		}
		t.start();
	}
	
	
	/**
	 * Worker thread bound to one command and an HTTP method code. The code matters only on the
	 * multipart path, where 1 sends GET and 2 sends POST; execute always passes 2.
	 */
	class HttpThread extends Thread
	{
		public static final int HTTP_METHOD_GET = 1;
		public static final int HTTP_METHOD_POST = 2;
		WebCommand mCommand;
		int mHttpMethod;

		
		HttpThread(WebCommand webCommand, int httpMethod)
		{
			mCommand = webCommand;
			mHttpMethod = httpMethod;
		}


		private boolean hasPhotoCommand()
		{
			boolean hasPhoto = true;
			if(mCommand.getSendPhoto() == null)
			{
				if(mCommand instanceof DeviceUpdateCommand)
				{
					DeviceUpdateCommand castCommand = (DeviceUpdateCommand)mCommand;
					if(castCommand.getInputPhoto() != null)
					{
						return hasPhoto;
					}
				}
				else if(mCommand instanceof UserUpdateCommand)
				{
					UserUpdateCommand castCommand = (UserUpdateCommand)mCommand;
					if(castCommand.getInputPhoto() != null)
					{
						return hasPhoto;
					}
				}
				hasPhoto = false;
			}
			return hasPhoto;
		}


		/**
		 * Routing depends only on getSendPhoto being non-null; the method code is not consulted
		 * here.
		 */
		@Override
		public void run()
		{
			if(mCommand.getSendPhoto() != null)
			{
				processHavePhotoPost();
			}
			else
			{
				processNoPhotoPost();
			}
		}


		/**
		 * Posts the command's data as one form field named data, holding the URL-encoded JSON
		 * text. For example, send data {"a":1} gives the body data=%7B%22a%22%3A1%7D.
		 */
		private void processNoPhotoPost()
		{
			try
			{
				StringBuilder stringBuffer = new StringBuilder();
				URL url = new URL(mCommand.getURL());
		        
		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		        // set properties
		        conn.setDoOutput(true);
		        conn.setDoInput(true);
		        // A redirect reply is not followed to its target.
		        conn.setInstanceFollowRedirects(false);
		        conn.setRequestMethod("POST");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        conn.setRequestProperty("charset", "utf-8");
		        conn.setUseCaches(false);
		        // Only a read timeout is set here, in milliseconds from the command; the connect
		        // phase uses the connection's default.
		        conn.setReadTimeout(mCommand.getCommandTimeOut());
		        // The token header is sent only when the command carries a token.
		        if (mCommand.getCommandAccessToken() != null)
		        {
		            conn.setRequestProperty("WZ-UserToken", mCommand.getCommandAccessToken());
		        }
				String data = mCommand.getSendData().toString();
				DataOutputStream writer =new DataOutputStream(conn.getOutputStream());
				writer.write("data=".getBytes());
				writer.write(URLEncoder.encode(data, "utf-8").getBytes());
				writer.flush();
				writer.close();
				
				// Reads in 256-char chunks until read returns -1. The reader decodes with the
				// platform default charset.
				char[] buffer = new char[256];
				InputStream inputStream = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(inputStream);

				LOG.d(CLASS, "http startRead inputStream");
				int readCount = 0;
				while((readCount = reader.read(buffer)) > 0)
				{
					stringBuffer.append(buffer, 0, readCount);
				}
				LOG.d(CLASS, "http endRead inputStream");

				String jsonDataString = stringBuffer.toString();
				LOG.d(CLASS, "receive result webCommand = " + mCommand.getClass().getSimpleName() + ", data = " + jsonDataString);
				// An empty body gets its own code. A non-empty body that is not a JSON object
				// makes the JSONObject constructor throw, and the final catch turns that into
				// COMMAND_RESULT_FAIL_UNKNOWN. Result 0 marks success.
				if(jsonDataString.length() == 0)
				{
					mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_EMPTY_RESULT);
				}
				else
				{
					JSONObject jsonData = new JSONObject(jsonDataString);
					mCommand.executeCommandDone(jsonData, 0);
				}
				
			}
			catch (ConnectTimeoutException eConnTimeOut)
			{
				// Catch order matters: ConnectTimeoutException, SocketTimeoutException and
				// ClientProtocolException are all IOException subclasses. They must come before
				// the IOException catch to keep their own codes.
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_CONNECT_TIMEOUT);
			}
			catch (SocketTimeoutException eSocketTimeOut)
			{
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_SOCKET_TIMEOUT);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_NETWORK);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Logs the exception's class name to show which IOException ended in the generic
				// code.
				LOG.d(CLASS, "errorClass =" + e.getClass().getSimpleName());
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_UNKNOWN);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LOG.d(CLASS, "errorClass =" + e.getClass().getSimpleName());
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_UNKNOWN);
			}
		}
		
		
		/**
		 * Builds the client in two steps. The first client only supplies configured params. A
		 * second client is then created over a SingleClientConnManager with its own http/https
		 * registry, and that second client sends the request.
		 */
		private void processHavePhotoPost()
		{
			try
			{
				StringBuilder stringBuffer = new StringBuilder();
				
				// 第一步：创建HttpClient对象 
				HttpParams httpParameters = new BasicHttpParams();
				// 与SERVER对话,创建Socket超时时间
				HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIME_OUT);
				// 与SERVER对话,读取数据的超时时间		
				HttpConnectionParams.setSoTimeout(httpParameters, WebCommand.UPDATE_PHOTO_COMMAND_TIMEOUT);
				// timeout for obtaining a connection from the connection manager
				ConnManagerParams.setTimeout(httpParameters, 2 * 60*1000);
				// getNewHttpClient also sets HTTP/1.1 and the UTF-8 content charset on
				// httpParameters, so hc.getParams() below carries the timeouts plus those
				// settings.
				HttpClient hc =getNewHttpClient(null, httpParameters);
                
				SchemeRegistry supportedSchemes = new SchemeRegistry();
		        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		        supportedSchemes.register(new Scheme("https", socketFactory, 443));
		        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        
		        // A single-connection manager is enough because this thread sends exactly one
		        // request.
		        SingleClientConnManager cm = new SingleClientConnManager(hc.getParams(), supportedSchemes);
		        HttpClient httpClient = getNewHttpClient(cm, hc.getParams());
				
				HttpResponse httpResponse;
				if (mHttpMethod == HttpThread.HTTP_METHOD_GET)
				{
					LOG.d(CLASS, "GET request");
					HttpGet httpGetRequest = new HttpGet();
					httpGetRequest.addHeader("Accept-Encoding", "gzip");
					// The GET URL carries the command's params as a query string, built by
					// buildURI.
					URI uri = buildURI(mCommand);
					httpGetRequest.setURI(uri);
					httpResponse = httpClient.execute(httpGetRequest);
					
					if(httpResponse == null)
					{
						LOG.e(CLASS, "httpResponse is null!");
					}

					HttpEntity httpEntity = httpResponse.getEntity();
					// A read error here is only printed. Whatever was read so far is still handled
					// below, and an empty buffer becomes COMMAND_RESULT_FAIL_EMPTY_RESULT.
					try
					{
		                InputStream inputStream = httpEntity.getContent();
						Header contentEncode = httpResponse.getFirstHeader("Content-Encoding");
						if (contentEncode != null && contentEncode.getValue().equalsIgnoreCase("gzip"))
						{
							LOG.d(CLASS, "contentEncode:" + contentEncode.getValue());
							inputStream = new GZIPInputStream(inputStream);
						}
		                InputStreamReader reader = new InputStreamReader(inputStream);

		                char[] buffer = new char[256];
		                int readCount = 0;
		                while((readCount = reader.read(buffer)) > 0)
		                {
		                    stringBuffer.append(buffer, 0, readCount);
		                }
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					if (httpEntity != null)
					{
						// Consuming the entity releases the connection back to its manager.
						httpEntity.consumeContent();
					}
					httpResponse.setEntity(null);

				}
				else if(mHttpMethod == HttpThread.HTTP_METHOD_POST)
				{
					LOG.d(CLASS, "POST request");
					HttpPost httpPostRequest = new HttpPost();
					httpPostRequest.addHeader("Accept-Encoding", "gzip");
					// Unlike the form path, the token header is set here whether or not the
					// command holds a token.
					httpPostRequest.setHeader("WZ-UserToken", mCommand.getCommandAccessToken());
					URI uri = buildURI(mCommand);
					httpPostRequest.setURI(uri);

					MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
					multipartEntity.setCharset(UTF8);
					// BROWSER_COMPATIBLE mode writes only the name and filename part headers.
					multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

					multipartEntity.addPart("data", new StringBody(mCommand.getSendData().toString(), UTF8));
					if(mCommand.getSendPhoto()!= null)
					{
						// The photo is converted to bytes by Utils.getByteArray and sent as part
						// "photo" with file name "photo".
						ByteArrayBody photo = new ByteArrayBody(Utils.getByteArray(mCommand.getSendPhoto()), "photo");
						multipartEntity.addPart("photo", photo);
					}
					// The same boundary string goes into the Content-type header and into the
					// builder, so the server can split the parts; they must match. For example, a
					// time of 12345 gives -------------12345.
					String boundary = "-------------"+System.currentTimeMillis();
					httpPostRequest.setHeader("Content-type", "multipart/form-data; boundary="+boundary);
					multipartEntity.setBoundary(boundary);
	                httpPostRequest.setEntity(multipartEntity.build());
	                httpResponse = httpClient.execute(httpPostRequest);

	                InputStream inputStream = httpResponse.getEntity().getContent();
					Header contentEncode = httpResponse.getFirstHeader("Content-Encoding");
					// Decompresses the reply when the server answers the Accept-Encoding request
					// with Content-Encoding gzip; the comparison ignores case.
					if (contentEncode != null && contentEncode.getValue().equalsIgnoreCase("gzip"))
					{
						inputStream = new GZIPInputStream(inputStream);
					}
	                InputStreamReader reader = new InputStreamReader(inputStream);

	                char[] buffer = new char[256];
	                int readCount = 0;
					LOG.d(CLASS, "http startRead inputStream");
	                // Uses the same 256-char chunked read as the form path. Decoding uses the
	                // platform default charset, not the UTF-8 used for the request.
	                while ((readCount = reader.read(buffer)) > 0)
	                {
	                    stringBuffer.append(buffer, 0, readCount);
	                }
					LOG.d(CLASS, "http endRead inputStream");
				}

				// Both methods share the result handling of the form path: an empty body fails,
				// and anything else is parsed as JSON.
				String jsonDataString = stringBuffer.toString();
				LOG.d(CLASS, "receive result webCommand = " + mCommand.getClass().getSimpleName() + ", data = " + jsonDataString);
				if(jsonDataString.length() == 0)
				{
					mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_EMPTY_RESULT);
				}
				else
				{
					JSONObject jsonData = new JSONObject(jsonDataString);
					mCommand.executeCommandDone(jsonData, 0);
				}
				
			}
			catch (ConnectTimeoutException eConnTimeOut)
			{
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_CONNECT_TIMEOUT);
			}
			catch (SocketTimeoutException eSocketTimeOut)
			{
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_SOCKET_TIMEOUT);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_NETWORK);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				LOG.d(CLASS, "errorClass =" + e.getClass().getSimpleName());
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_UNKNOWN);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LOG.d(CLASS, "errorClass =" + e.getClass().getSimpleName());
				mCommand.executeCommandDone(null, WebCommand.COMMAND_RESULT_FAIL_UNKNOWN);
			}
		}
	}


	/**
	 * Joins the Bundle entries as key=value pairs separated by &, in keySet order. Only values are
	 * encoded with Uri.encode; keys are not. A null Bundle gives "". For example, {q: "a b"} gives
	 * q=a%20b.
	 */
	private static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			sb.append(key).append("=").append(
					Uri.encode(parameters.getString(key)));
		}
		return sb.toString();
	}
	
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
	        {
	            @Override
	            public boolean verify(String hostname, SSLSession session)
	            {
	                return true;
	            }
	        };

	/**
	 * Adds "?" and the encoded params only when the Bundle has at least one key, so a null or
	 * empty Bundle leaves the URL unchanged. For example, base /api with {id: "7"} gives
	 * /api?id=7. URI.create throws on a malformed result, and the caller's catch-all reports that
	 * as COMMAND_RESULT_FAIL_UNKNOWN.
	 */
	private URI buildURI(WebCommand webCommand)
	{
		String baseURL = webCommand.getURL();
		Bundle parameters = webCommand.getParams();
		if (parameters != null && parameters.keySet().size() != 0)
		{
			baseURL += "?";
			baseURL += encodeUrl(parameters);
		}

		return URI.create(baseURL);
	}
	
	
	/**
	 * Sets HTTP/1.1 and UTF-8 on the passed params object itself and registers http on port 80 and
	 * https on port 443. It creates a ThreadSafeClientConnManager only when mgr is null. It
	 * returns null if any step throws.
	 */
	public static HttpClient getNewHttpClient(ClientConnectionManager mgr, HttpParams params)
	{
	    try
	    {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));// 对https的访问

	        if(mgr == null)
	        {
	            mgr = new ThreadSafeClientConnManager(params, registry);
	        }
	        return new DefaultHttpClient(mgr, params);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	static class SSLSocketFactoryEx extends SSLSocketFactory
	{
	    SSLContext sslContext = SSLContext.getInstance("TLS");
	    
	    @SuppressWarnings("static-access")
		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
	            KeyStoreException, UnrecoverableKeyException
	    {
	        super(truststore);
	        
	        TrustManager tm = new X509TrustManager()
	        {
	            @Override
	            public java.security.cert.X509Certificate[] getAcceptedIssuers()
	            {
	                return null;
	            }

	            @Override
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	            {
	       
	            }

	            @Override
	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	            {
	         
	            }
	        };
	        
	        sslContext.init(null, new TrustManager[] { tm }, null);
	    }
	    
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
	            UnknownHostException
	    {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
	    
	    @Override
	    public Socket createSocket() throws IOException
	    {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
}
