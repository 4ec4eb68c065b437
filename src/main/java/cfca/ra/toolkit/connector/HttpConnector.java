/*
 * Sends the request as an HTTP POST with an XML body and reads the reply body as a string of
 * exactly Content-Length bytes. setSslContext switches the URL to https so that the connection can
 * be cast to HttpsURLConnection and given the context's socket factory. Each step's failure maps
 * to its own RATKException code, and the streams and connection are released in every case.
 */
package cfca.ra.toolkit.connector;

import cfca.ra.toolkit.exception.RATKException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Https请求报文连接器类，发送请求报文并接收响应报文
 */
public class HttpConnector extends BaseConnector {

    /**
     * HTTP UserAgent默认值
     */
    public static final String DEFAULT_USER_AGENT = "CFCARAClient 3.5";

    /**
     * HTTP Accept默认值
     */
    public static final String DEFAULT_ACCEPT = "text/xml";

    /**
     * HTTP ContentType默认值
     */
    public static final String DEFAULT_CONTENT_TYPE = "text/xml";

    /**
     * HTTP请求方式默认值
     */
    public static final String DEFAULT_METHOD = "POST";


    /**
     * 请求Url地址
     */
    private String url;

    /**
     * Timeouts are in milliseconds as HttpURLConnection expects, where zero means no limit.
     */
    public HttpConnector(String url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public void setSslContext(SSLContext sslContext) {
        super.setSslContext(sslContext);
        this.url = this.url.replaceFirst("http:", "https:");
    }

    @Override
    public String sendAndReceive(String request) throws RATKException {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // The same bytes give both the body and the Content-Length header, so the length
            // counts bytes, not characters.
            byte[] requestData = request.getBytes(DEFAULT_CHARSET);
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            if (this.sslContext != null) { // ssl请求
                // ssl属性设定
                ((HttpsURLConnection) conn).setSSLSocketFactory(this.sslContext.getSocketFactory());
            }

            // 设置请求相关属性
            conn.setRequestMethod(DEFAULT_METHOD);
            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // http报文头设定
            conn.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            conn.setRequestProperty("Accept", DEFAULT_ACCEPT);
            conn.setRequestProperty("Content-Type", DEFAULT_CONTENT_TYPE);
            conn.setRequestProperty("Content-Length", String.valueOf(requestData.length));

            // 发起连接
            conn.connect();

            // 写入请求报文数据
            int resCode = -1;
            // IO failures while writing or fetching the status map to 1004; IO failures after that
            // point map to 1005.
            try {
                outputStream = conn.getOutputStream();
                outputStream.write(requestData);
                outputStream.flush();
                resCode = conn.getResponseCode(); // 这个地方，在java中是有待发送数据的，那么也会把报文发送出去。但是这个接口比较特殊，只有发送，然后获得返回结果，才把报文内容发送出去。所以，之前的先将requestData写入输出流，再取responsecode，就会把数据发送
            } catch (IOException e) {
                throw new RATKException(RATKException.TkCode1004, "", e);
            }

            // 读取返回数据
            try {
                // Any status other than 200, including other 2xx codes, ends in 1008 with the
                // status and reason text.
                if (resCode != HttpURLConnection.HTTP_OK) {
                    throw new RATKException(RATKException.TkCode1008, resCode + "[" + conn.getResponseMessage() + "]");
                }
                inputStream = conn.getInputStream();
                // A missing Content-Length gives -1, which read rejects with 1007.
                int dataLen = conn.getContentLength();
                return read(inputStream, dataLen);
            } catch (IOException e) {
                throw new RATKException(RATKException.TkCode1005, "", e);
            }
        } catch (RATKException e) {
            // Rethrown unchanged so codes set above or in read keep their meaning instead of
            // becoming 1009.
            throw e;
        } catch (Exception e) {
            // Covers errors outside the inner blocks, such as a malformed URL or a failed cast, as
            // 1009.
            throw new RATKException(RATKException.TkCode1009, "", e);
        } finally {
            // Close errors are only printed so they cannot replace the result or the exception
            // already in flight.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
