/*
 * Base for transports that send a request string and return the reply string. Subclasses get the
 * timeouts and optional SSLContext held here and implement sendAndReceive. The static read helper
 * gives them a length-checked way to turn a response stream into a UTF-8 string, raising 1007 for
 * a non-positive length and 1006 when the byte count does not match.
 */
package cfca.ra.toolkit.connector;

import cfca.ra.toolkit.exception.RATKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * 请求报文连接器抽象类，发送请求报文并接收响应报文
 */
public abstract class BaseConnector {

    /**
     * 默认字符编码
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 数据读取缓存大小
     */
    public static final int BUFFER_SIZE = 2048;

    /**
     * 连接超时时间
     */
    protected int connectTimeout;

    /**
     * 读取超时时间
     */
    protected int readTimeout;

    /**
     * 安全链接上下文
     */
    protected SSLContext sslContext;

    /**
     * A null context leaves HttpConnector in plain mode, since it tests this field for null.
     */
    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * 发送请求报文并返回请求响应数据
     *
     * @param request 请求报文
     * @return 响应报文
     * @throws RATKException 执行请求过程中的异常信息
     */
    abstract public String sendAndReceive(String request) throws RATKException;

    /**
     * 通过inputStream读取dataLen长度的数据，以String类型返回
     *
     * @param inputStream 输入流
     * @param dataLen     读取数据的长度
     * @return 读取到的数据
     * @throws IOException   读取IO异常
     * @throws RATKException 已读取数据长度与要求读取数据长度不一致或dataLen<=0
     */
    protected static String read(InputStream inputStream, int dataLen) throws IOException, RATKException {
        if (dataLen <= 0) {
            throw new RATKException(RATKException.TkCode1007, "data length[" + dataLen + "]");
        }

        // The buffer never exceeds dataLen: a length of 300 gives 300-byte buffers, and 5000 gives
        // 2048.
        int bufferSize = dataLen > BUFFER_SIZE ? BUFFER_SIZE : dataLen;
        BufferedInputStream bis = new BufferedInputStream(inputStream, bufferSize);
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(bufferSize);
        byte[] tmpData = new byte[bufferSize];
        int totalReadLen = 0;
        int readLen = -1;
        // Each read asks for no more than the bytes still missing, so it stops at end of stream or
        // once dataLen bytes are in; against 5000, reads of 2048, 2048 and 904.
        while ((totalReadLen < dataLen)
                && (readLen = bis.read(tmpData, 0, Math.min(bufferSize, dataLen - totalReadLen))) != -1) {
            byteArray.write(tmpData, 0, readLen);
            totalReadLen += readLen;
        }
        // A stream that ends before dataLen bytes raises 1006.
        if (dataLen != totalReadLen) {
            throw new RATKException(RATKException.TkCode1006, "data length[" + dataLen + "], total read length[" + totalReadLen + "]");
        }
        // Bytes are decoded only once the whole body is in, so UTF-8 characters split across
        // chunks still decode correctly.
        return new String(byteArray.toByteArray(), DEFAULT_CHARSET);
    }

}
