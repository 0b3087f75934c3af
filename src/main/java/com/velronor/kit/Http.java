/*
 * Wraps one HttpURLConnection per request. Req opens and configures the connection and sends any
 * body; Recive and ReadResp then read the response into an in-memory buffer that GetRespBody
 * returns. Reading is bounded by two limits: an absolute one measured from the start of Req, and a
 * relative one measured from the start of each Recive call that also sets the connect and read
 * timeouts. The Async* methods only pack their arguments into a TaskExecutor task, and the native
 * l_*complete methods are declared for completion results. The constructor calls Reset, so a new
 * object starts with error code -1 and an empty header string.
 */
package com.velronor.kit;

import com.velronor.async.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * HTTP请求类
 * 
 * 提供http请求的类，包括同步/异步请求、异步下载、异步上传
 * 
 */
public class Http {
	private HttpURLConnection m_conn;
	/**
	 * Set by Recive from the connection; stays 0 until a response code has been read.
	 */
	private int m_nRespHttpCode;
	/**
	 * Reset sets this to "" and Req sets it to null. Only null makes GetRespHeader build it from
	 * the connection.
	 */
	private String m_respHeader;
	
	/**
	 * True reads the whole body in one Recive call; false makes each call return after one chunk
	 * of up to 1024 bytes.
	 */
	private boolean m_bNeedFullResponse = true;
	private boolean m_bRespCompleted = false;
	
	private int m_nErrNo;
	
	private ByteArrayOutputStream m_httpRecvStream = null;
	/**
	 * Comes from getContentLength() on the first Recive, so it is -1 when the server sends no
	 * length.
	 */
	private int m_nHttpRespContentSize = 0;
	private int m_recvSize = 0;
	
	private String m_strServerIP;
	private int m_absMillisecs = 60 * 1000;
	private int m_relativeMillisecs = 30 * 1000;
	
	private long m_ReqMillis;
	private long m_RecvMillis;
	
	public long GetAbsoluteTimeOut() {
		return m_absMillisecs;
	}
	
	/**
	 * 返回内容大小
	 */
	public int GetContentLength() {
		return m_nHttpRespContentSize;
	}
	
	public int GetLastTcpErrCode() {
		return m_nErrNo;
	}
	
	public String GetPeerIP() {
		return m_strServerIP;
	}
	
	public long GetRelativeTimeOut() {
		return m_relativeMillisecs;
	}
	
	/**
	 * 返回内容
	 */
	public byte[] GetRespBody() {
		return m_httpRecvStream != null ? m_httpRecvStream.toByteArray() : null;
	}
	
	/**
	 * 获取http header的内容
	 */
	public String GetRespHeader() {
		if (m_respHeader == null && m_conn != null) {
			parseRespHead();
		}
		
		return m_respHeader;
	}
	
	/**
	 * 返回http的状态码
	 */
	public int GetRespHttpCode() {
		return m_nRespHttpCode;
	}
	
	/**
	 * 返回剩余的内容大小
	 */
	public int GetRespRemainSize() {
		// Returns 0 when the length is unknown (-1) or 0. For example, a length of 5000 with 1024
		// bytes received gives 3976.
		return m_nHttpRespContentSize > 0 ? (m_nHttpRespContentSize - m_recvSize) : 0;
	}
	
	/**
	 * 完成？
	 */
	public boolean IsCompeleted() {
		return m_bRespCompleted;
	}
	
	/**
	 * 读取完成？
	 */
	public boolean IsReadCompeleted() {
		return m_bRespCompleted;
	}
	
	public boolean ReadResp() {
		// Returns true only once the response is complete. If it is already complete, returns true
		// without reading again; in chunk mode, a call that reads a chunk but does not finish
		// returns false.
		if (m_bRespCompleted || Recive()) {
			return m_bRespCompleted;
		}
		return false;
	}
	
	/**
	 * 接收数据
	 */
	public boolean Recive() {
		if (m_conn == null) {
			return false;
		}
		
		// Restarted on every call, so the relative limit applies to each Recive call separately.
		m_RecvMillis = System.currentTimeMillis();
		
		try {
			m_nRespHttpCode = m_conn.getResponseCode();
			// Any status other than 200 is kept as the error code and no body is read.
			if (m_nRespHttpCode != 200) {
				m_nErrNo = m_nRespHttpCode;
				return false;
			}
			
			InputStream input = m_conn.getInputStream();
			
			// The buffer is created only on the first call, so later chunk-mode calls append to it
			// and keep the running count.
			if (m_httpRecvStream == null) {
				m_nHttpRespContentSize = m_conn.getContentLength();
				m_httpRecvStream = new ByteArrayOutputStream();
				m_recvSize = 0;
			}
			
			int len;
			byte[] byteTmp = new byte[1024];
			long now;
			do {
				// A read of zero or fewer bytes marks the end of the body, whichever mode is set.
				if ((len = input.read(byteTmp)) <= 0) {
					m_bRespCompleted = true;
					break;
				}
				m_httpRecvStream.write(byteTmp, 0, len);
				m_recvSize = m_recvSize + len;
				
				// 不需要完整响应时，每次只接收一段数据，流保持打开以便继续读取
				if (!m_bNeedFullResponse) {
					// With an unknown length (-1) this never matches, so the response completes
					// only when a later read returns nothing.
					if (m_nHttpRespContentSize == m_recvSize) {
						m_bRespCompleted = true;
					}
					return true;
				}
				
				now = System.currentTimeMillis();
				// With the defaults of 60 s and 30 s, a call that starts 40 s after Req fails at
				// the 60 s mark, although only 20 s have passed in that call. Data received so far
				// stays in the buffer.
				if (now - m_ReqMillis >= m_absMillisecs) {
					return false;
				}
				
				if (now - m_RecvMillis >= m_relativeMillisecs) {
					return false;
				}
			}while(true);
			
			// Reached only by a full read that ends at end of stream; chunk mode and timeouts
			// return before this line.
			input.close();
		}catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * url请求，同步
	 * 
	 * @param urlStr
	 * @param method
	 * @param reqHeader
	 * @param pSendBuf
	 */
	
	public void Req(String urlStr, String method, String reqHeader, byte[] pSendBuf) throws IOException {
		m_respHeader = null;
		
		// Any previous connection is dropped first, so one Http object has at most one connection
		// open at a time.
		if (m_conn != null) {
			m_conn.disconnect();
			m_conn = null;
		}
		
		m_ReqMillis = System.currentTimeMillis();
		
		m_conn = (HttpURLConnection) new URL(urlStr).openConnection();
		
		m_conn.setRequestMethod(method.toUpperCase());
		
		SSLContext sslContext = getSSLContext();
		if (sslContext != null) {
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// If getSSLContext returned null, the connection keeps its default socket factory.
			if (m_conn instanceof HttpsURLConnection) {
				((HttpsURLConnection)m_conn).setSSLSocketFactory(factory);
			}
		}
		
		if (m_conn instanceof HttpsURLConnection) {
			((HttpsURLConnection)m_conn).setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Defers to the platform's default hostname verifier for every host.
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
				
			});
		}
		
		// The relative limit is also used as the connect timeout and the per-read timeout.
		m_conn.setReadTimeout(m_relativeMillisecs);
		m_conn.setConnectTimeout(m_relativeMillisecs);
		
		if (reqHeader != null && reqHeader.length() > 0) {
			// Header lines are split on CRLF and then on ": ". Lines without ": " are skipped, and
			// only the first two parts are used, so "X: b: c" sets X to "b".
			String[] props = reqHeader.split("\r\n");
			for (String propStr : props) {
				String[] kv = propStr.split(": ");
				if (kv.length < 2) {
					continue;
				}
				
				m_conn.setRequestProperty(kv[0], kv[1]);
			}
		}
		
		// 请求httpbody内容不压缩
		m_conn.setRequestProperty("Accept-Encoding", "identity");
		
		
		// 请求body内容的长度
		if (pSendBuf != null && pSendBuf.length > 0) {
			// Headers must be set before getOutputStream, because writing the body opens the
			// connection.
			m_conn.setRequestProperty("Content-Length", String.valueOf(pSendBuf.length));
			m_conn.setDoOutput(true);
			
			OutputStream os = m_conn.getOutputStream();
			os.write(pSendBuf);
			os.flush();
			os.close();
		}
		
		// When a body was written, the connection is already open and HttpURLConnection ignores
		// this call; without a body, this is what opens it.
		m_conn.connect();
	}
	
	/**
	 * url请求，异步
	 * 
	 * @param strURL
	 * @param strHTTPVerb
	 * @param strReqHeads
	 * @param pSendBuf
	 */
	public boolean AsyncRequest(String strURL, String strHTTPVerb, String strReqHeads, byte[] pSendBuf) {
		TaskExecutor.Task task = new TaskExecutor.Task();
		task.type = TaskExecutor.TaskType.HTTP_ASYNC_REQUEST;
		// The order of the arguments is the layout the task type expects; element 0 is this
		// object, so completion can be reported against it.
		task.args = new Object[5];
		task.args[0] = this;
		task.args[1] = strURL;
		task.args[2] = strHTTPVerb;
		task.args[3] = strReqHeads;
		task.args[4] = pSendBuf;
		
		TaskExecutor.getInstance().enqueue(task);
		
		return true;
	}
	
	/**
	 * 异步请求结束后回调
	 * 
	 * @param pHttpReq
	 * @param nHttpCode
	 * @param strReason
	 * @param pByBuf
	 */
	public native boolean l_requestcomplete(Http pHttpReq, int nHttpCode, String strReason, byte[] pByBuf);
	
	/**
	 * 异步上传
	 * 
	 * @param strURL
	 * @param strHTTPVerb
	 * @param strReqHeads
	 * @param strLocalFile
	 */
	public boolean AsyncUpload(String strURL, String strHTTPVerb, String strReqHeads, String strLocalFile) {
		TaskExecutor.Task task = new TaskExecutor.Task();
		task.type = TaskExecutor.TaskType.HTTP_ASYNC_UPLOAD;
		task.args = new Object[5];
		task.args[0] = this;
		task.args[1] = strURL;
		task.args[2] = strHTTPVerb;
		task.args[3] = strReqHeads;
		task.args[4] = strLocalFile;
		
		TaskExecutor.getInstance().enqueue(task);
		
		return true;
	}
	
	/**
	 * 异步上传结束后回调
	 * 
	 * @param pHttpReq
	 * @param nHttpCode
	 * @param strReason
	 * @param pByBuf
	 */
	public native boolean l_uploadcomplete(Http pHttpReq, int nHttpCode, String strReason, byte[] pByBuf);
	
	/**
	 * 异步下载
	 * 
	 * @param strURL
	 * @param strHTTPVerb
	 * @param strReqHeads
	 * @param strLocalFile
	 * @param pSendBuf
	 * @param failIfExists
	 */
	public boolean AsyncDownload(String strURL, String strHTTPVerb, String strReqHeads, String strLocalFile, byte[] pSendBuf, boolean failIfExists) {
		TaskExecutor.Task task = new TaskExecutor.Task();
		task.type = TaskExecutor.TaskType.HTTP_ASYNC_DOWNLOAD;
		// Seven slots. failIfExists is autoboxed into a Boolean in the last one.
		task.args = new Object[7];
		task.args[0] = this;
		task.args[1] = strURL;
		task.args[2] = strHTTPVerb;
		task.args[3] = strReqHeads;
		task.args[4] = strLocalFile;
		task.args[5] = pSendBuf;
		task.args[6] = failIfExists;
		
		TaskExecutor.getInstance().enqueue(task);
		
		return true;
	}
	
	/**
	 * 异步下载结束后回调
	 * 
	 * @param pHttpReq
	 * @param nHttpCode
	 * @param strReason
	 */
	public native boolean l_downloadcomplete(Http pHttpReq, int nHttpCode, String strReason);
	
	public boolean Request(String strURL, String strHTTPVerb, String strReqHeads, byte[] pSendBuf) {
		boolean success = false;
		
		// Exceptions from Req are swallowed, so the caller only sees false and GetLastTcpErrCode
		// is left unchanged.
		try {
			Req(strURL, strHTTPVerb, strReqHeads, pSendBuf);
			success = true;
		}catch(Exception e) {
		}
		
		return success;
	}
	
	/**
	 * 准备请求
	 */
	public Http() {
		Reset();
	}
	
	public void Reset() {
		m_nErrNo = -1;
		m_nHttpRespContentSize = 0;
		m_nRespHttpCode = 0;
		m_recvSize = 0;
		m_bRespCompleted = false;
		// An empty string, not null, so GetRespHeader returns "" until Req clears it.
		m_respHeader = "";
		
		if ( m_httpRecvStream != null ) {
			try {
				m_httpRecvStream.close();
			} catch (IOException e) {}
			m_httpRecvStream = null;
		}
		m_strServerIP = "";
		
		if (m_conn != null) {
			m_conn.disconnect();
			m_conn = null;
		}
	}
	
	/**
	 * 设置绝对超时时间
	 * 
	 * @param millisecs
	 */
	public void SetAbsoluteTimeOut(int millisecs) {
		m_absMillisecs = millisecs;
	}
	
	/**
	 * 设置是否需要完整的响应（包括http body），若设置false，则每次接收一段数据后即返回
	 * 
	 * @param bFullResponse
	 */
	public void SetNeedFullResponse(boolean bFullResponse) {
		m_bNeedFullResponse = bFullResponse;
	}
	
	/**
	 * 设置相对超时
	 * 
	 * @param millisecs
	 */
	public void SetRelativeTimeOut(int millisecs) {
		m_relativeMillisecs = millisecs;
	}
	
	/**
	 * 解析http响应
	 */
	public void parseRespHead() {
		// Builds a JSON-like object from the first value of each header. HttpURLConnection reports
		// the status line under a null key, which appears as "null" here.
		Set<Map.Entry<String, List<String>>> set = m_conn.getHeaderFields().entrySet();
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		
		int i = 0;
		for (Map.Entry<String, List<String>>entry : set) {
			List<String> values = entry.getValue();
			if (i > 0) {
				sb.append(",");
			}
			sb.append("\"" + entry.getKey() + "\":\"" + values.get(0) + "\"");
			++i;
		}
		
		sb.append("}");
		
		m_respHeader = sb.toString();
	}
	
	public HttpURLConnection getUrlConnection() {
		return m_conn;
	}
	
	private SSLContext getSSLContext() {
		SSLContext ssltx = null;
		try {
			// 使用系统默认的证书校验
			ssltx = SSLContext.getInstance("TLS");
			// Passing null key and trust managers makes the context use the platform defaults.
			ssltx.init(null, null, new SecureRandom());
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return ssltx;
	}
}
