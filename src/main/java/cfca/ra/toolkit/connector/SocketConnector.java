/*
 * Sends the request over a TCP socket, through the SSLContext's socket factory once one is set.
 * Each message, both ways, is its UTF-8 bytes preceded by their count as a 4-byte big-endian int.
 * Each step's failure maps to its own RATKException code, as in HttpConnector, and the socket, with
 * its streams, is closed in every case.
 */
package cfca.ra.toolkit.connector;

import cfca.ra.toolkit.exception.RATKException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket请求报文连接器类，发送请求报文并接收响应报文
 */
public class SocketConnector extends BaseConnector {

    /**
     * 服务IP地址
     */
    private String ip;

    /**
     * 服务端口
     */
    private int port;

    /**
     * Timeouts are in milliseconds as Socket expects, where zero means no limit.
     */
    public SocketConnector(String ip, int port, int connectTimeout, int readTimeout) {
        this.ip = ip;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public String sendAndReceive(String request) throws RATKException {
        Socket socket = null;
        try {
            byte[] requestData = request.getBytes(DEFAULT_CHARSET);
            socket = this.sslContext == null ? new Socket() : this.sslContext.getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(this.ip, this.port), this.connectTimeout);
            socket.setSoTimeout(this.readTimeout);

            // 写入请求报文数据
            try {
                DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                outputStream.writeInt(requestData.length);
                outputStream.write(requestData);
                outputStream.flush();
            } catch (IOException e) {
                throw new RATKException(RATKException.TkCode1004, "", e);
            }

            // 读取返回数据
            try {
                DataInputStream inputStream = new DataInputStream(socket.getInputStream());
                int dataLen = inputStream.readInt();
                return read(inputStream, dataLen);
            } catch (IOException e) {
                throw new RATKException(RATKException.TkCode1005, "", e);
            }
        } catch (RATKException e) {
            throw e;
        } catch (Exception e) {
            throw new RATKException(RATKException.TkCode1009, "", e);
        } finally {
            // Closing the socket closes its streams too.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
