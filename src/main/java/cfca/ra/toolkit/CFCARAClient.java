/*
 * Client entry point that turns a request VO into a message, sends it to the RA server and turns
 * the reply back into a response VO. The constructor fixes the transport once: an IP and port give
 * a SocketConnector, a URL gives an HttpConnector, and both follow the BaseConnector contract.
 * initSSL, if used, must run before process, because it builds an SSLContext from the key and
 * trust stores and hands it to that connector. process picks formatters by prefixing the request's
 * txCode with req or res. On any RATKException it rebuilds the message from the ratk_error
 * resource bundle in the request's locale.
 */
package cfca.ra.toolkit;

import cfca.ra.common.format.Format;
import cfca.ra.common.format.FormatException;
import cfca.ra.common.vo.request.TxRequestVO;
import cfca.ra.common.vo.response.TxResponseVO;
import cfca.ra.toolkit.connector.BaseConnector;
import cfca.ra.toolkit.connector.HttpConnector;
import cfca.ra.toolkit.connector.SocketConnector;
import cfca.ra.toolkit.exception.RATKException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>程序调用入口，受理点与CFCA RA交易的客户端，负责发送交易请求并返回交易结果。</p>
 * <pre>
 * 客户端在与CFCA交易前，必须完成初始化，包括设置服务地址、连接超时时间、读取超时时间。
 * 根据使用的接口的需求，可以设置SSL参数，包括SSL协议、证书库、证书访问密码、信任库及信任密码。
 * 初始化完成后，就可以进行交易。
 * 客户端提供一个交易方法process，通过设置交易代码，调用相应的交易。
 * 若交易过程中出现错误，则抛出异常RATKException，允许的异常代码可参照RATKException的常量定义。
 * </pre>
 *
 */
public class CFCARAClient {

    /**
     * 默认SSL协议。
     */
    public static final String DEFAULT_SSL_PROTOCOL = "TLS";

    /**
     * 默认KeyManagerFactory算法。
     */
    public static final String DEFAULT_KEY_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();

    /**
     * 默认TrustManagerFactory算法。
     */
    public static final String DEFAULT_TRUST_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();

    /**
     * 默认证书库标准类型。
     */
    public static final String DEFAULT_KEY_STORE_TYPE = KeyStore.getDefaultType();

    /**
     * 默认信任库标准类型。
     */
    public static final String DEFAULT_TRUST_STORE_TYPE = KeyStore.getDefaultType();

    /**
     * 默认国际化。
     */
    public static final Locale DEFAULT_LOCALE = Locale.CHINA;

    /**
     * 交易成功代码。
     */
    public static final String SUCCESS = "0000";

    /**
     * 请求报文名MAP前缀。
     */
    private static final String REQUEST_PREFIX = "req";
    /**
     * 响应报文名MAP前缀。
     */
    private static final String RESPONSE_PREFIX = "res";
    /**
     * 错误代码消息资源文件。
     */
    private static final String ERROR_FILE = "ratk_error";

    /**
     * 请求响应连接器，负责与服务进行通信
     */
    private BaseConnector connector;

    /**
     * <p>构造方法的入参是服务器所在的服务器IP地址，端口号，连接超时时间和读取超时时间（单位均为毫秒）。</p>
     * <p>要求一旦与CFCA服务器建立了连接，则时间间隔超过readTimeout，客户端就认为读取超时。</p>
     * <p>一般来说，readTimeout的长度比connectTimeout要大得多。</p>
     *
     * @param ip             CFCA RA Server IP地址
     * @param port           CFCA RA Server 端口
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     */
    public CFCARAClient(String ip, int port, int connectTimeout, int readTimeout) {
        // Timeouts are passed on unchanged in milliseconds; the connector is the only state this
        // client keeps.
        this.connector = new SocketConnector(ip, port, connectTimeout, readTimeout);
    }

    /**
     * <p>构造方法的入参是服务器所在的Url地址，连接超时时间和读取超时时间（单位均为毫秒）。</p>
     * <p>要求一旦与CFCA服务器建立了连接，则时间间隔超过readTimeout，客户端就认为读取超时。</p>
     * <p>一般来说，readTimeout的长度比connectTimeout要大得多。</p>
     *
     * @param url            CFCA RA Server Url地址
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     */
    public CFCARAClient(String url, int connectTimeout, int readTimeout) {
        // For a URL starting with http:, a later initSSL call makes this connector switch it to
        // https: before any request is sent.
        this.connector = new HttpConnector(url, connectTimeout, readTimeout);
    }

    /**
     * <p>设置使用SSL。</p>
     * <p>本SSL方法的安全参数采用默认值：</p>
     * <tab>SSL协议名：{@link #DEFAULT_SSL_PROTOCOL}。</tab>
     * <tab>KeyManagerFactory：{@link #DEFAULT_KEY_ALGORITHM}。</tab>
     * <tab>TrustManagerFactory：{@link #DEFAULT_TRUST_ALGORITHM}。</tab>
     * <tab>keyStoreType：{@link #DEFAULT_KEY_STORE_TYPE}。</tab>
     * <tab>trustStoreType：{@link #DEFAULT_TRUST_STORE_TYPE}。</tab>
     *
     * @param keyStorePath       证书文件路径
     * @param keyStorePassword   证书访问密码
     * @param trustStorePath     信任库文件路径
     * @param trustStorePassword 信任库访问密码
     * @throws RATKException exception code 1003。
     */
    public void initSSL(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) throws RATKException {
        // Delegates with the JVM defaults held in the constants, so both stores are read with the
        // platform default keystore type.
        this.initSSL(keyStorePath, keyStorePassword, trustStorePath, trustStorePassword
                , DEFAULT_SSL_PROTOCOL, DEFAULT_KEY_ALGORITHM, DEFAULT_TRUST_ALGORITHM
                , DEFAULT_KEY_STORE_TYPE, DEFAULT_TRUST_STORE_TYPE);
    }

    /**
     * <p>设置使用SSL。</p>
     * <p>由用户指定安全参数。</p>
     *
     * @param keyStorePath       证书文件路径
     * @param keyStorePassword   证书访问密码
     * @param trustStorePath     信任库文件路径
     * @param trustStorePassword 信任库访问密码
     * @param sslProtocol        SSL协议，默认TLS
     * @param keyAlgorithm       KeyManagerFactory，默认使用Security.getProperty("ssl.KeyManagerFactory.algorithm")
     * @param trustAlgorithm     TrustManagerFactory，默认使用Security.getProperty("ssl.TrustManagerFactory.algorithm")
     * @param keyStoreType       默认使用KeyStore.getDefaultType()
     * @param trustStoreType     默认使用KeyStore.getDefaultType()
     * @throws RATKException exception code 1003。
     */
    public void initSSL(String keyStorePath, String keyStorePassword, String trustStorePath
            , String trustStorePassword, String sslProtocol, String keyAlgorithm
            , String trustAlgorithm, String keyStoreType, String trustStoreType)
            throws RATKException {
        // Shared by both store reads so the finally block can close whichever stream was opened
        // last.
        InputStream inputStream = null;
        try {
            // An unknown protocol, algorithm or store type makes these getInstance calls throw,
            // which ends in code 1003 like every other failure in this method.
            SSLContext sslContext = SSLContext.getInstance(sslProtocol);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithm);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustAlgorithm);
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            KeyStore tks = KeyStore.getInstance(trustStoreType);

            inputStream = new FileInputStream(keyStorePath);
            // A null password fails here with a NullPointerException from toCharArray, which is
            // also mapped to 1003.
            ks.load(inputStream, keyStorePassword.toCharArray());
            // Closed before the variable is reused, since the finally block only sees the trust
            // store stream.
            inputStream.close();

            inputStream = new FileInputStream(trustStorePath);
            tks.load(inputStream, trustStorePassword.toCharArray());

            // The same password unlocks the private keys in the store, so keys protected with a
            // different password cannot be recovered here.
            kmf.init(ks, keyStorePassword.toCharArray());
            tmf.init(tks);
            // A null SecureRandom lets the SSLContext use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Only reached when every earlier step succeeded, so a failed call leaves any context
            // set before on the connector in place.
            this.connector.setSslContext(sslContext);
        } catch (Exception e) {
            // Any failure, checked or unchecked, becomes code 1003 with an empty message and the
            // original exception as cause; unlike process, no bundle text is added.
            throw new RATKException(RATKException.TkCode1003, "", e);
        } finally {
            // Close errors are only printed so they cannot replace the result or the 1003
            // exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * <p>与CFCA RA Server交易。</p>
     * <p>根据TxRequestVO中的txCode，由Format将TxRequestVO转换为报文。</p>
     * <p>然后通过connector把报文发向CFCA RA Server。</p>
     * <p>则根据客户端初始化时设定的readTimeout，在CFCA RA执行完相应的交易后，客户就可以读取到返回报文的内容。</p>
     * <p>Format把报文转换为XXTxResponseVO，并返回给用户。</p>
     * <p>所有处理过程中遇到的异常可以统一捕获，以RATKException的错误码进行区分。</p>
     *
     * @param txRequestVO 请求报文
     * @return 响应报文
     * @throws RATKException 允许的异常包括：
     *                       <tab>RATKException.TkCode1001</tab>
     *                       <tab>RATKException.TkCode1002</tab>
     *                       <tab>RATKException.TkCode1004</tab>
     *                       <tab>RATKException.TkCode1005</tab>
     *                       <tab>RATKException.TkCode1006</tab>
     *                       <tab>RATKException.TkCode1007</tab>
     *                       <tab>RATKException.TkCode1008</tab>
     *                       <tab>RATKException.TkCode1009</tab>
     */
    public TxResponseVO process(TxRequestVO txRequestVO) throws RATKException {
        try {
            // Selects both formatters: for a txCode of 1101 the keys are req1101 and res1101. A
            // null request throws a NullPointerException here, which the catch below does not
            // handle.
            String txCode = txRequestVO.getTxCode();

            // vo转换请求报文
            String requestXml = null;
            try {
                // Formatting failures become 1001, while connector failures arrive from
                // sendAndReceive as RATKException with their own codes; all of them flow into the
                // catch below.
                requestXml = Format.getFormat(REQUEST_PREFIX + txCode).format(txRequestVO);
            } catch (FormatException e) {
                throw new RATKException(RATKException.TkCode1001, "", e);
            }

            // 发送请求获取响应
            String responseXml = this.connector.sendAndReceive(requestXml);

            // 响应报文转换vo
            TxResponseVO responseVO = null;
            try {
                // The reply is parsed by the res formatter for the same txCode, and a parse
                // failure becomes 1002.
                responseVO = (TxResponseVO) Format.getFormat(RESPONSE_PREFIX + txCode).unformat(responseXml);
            } catch (FormatException e) {
                throw new RATKException(RATKException.TkCode1002, "", e);
            }
            return responseVO;
        } catch (RATKException e) {
            // Runs for every code raised above, so the message the caller sees comes from
            // ratk_error in the request's locale, falling back to Locale.CHINA when none is set.
            String localeStr = txRequestVO.getLocale();
            Locale locale = null;
            if (null == localeStr) {
                locale = DEFAULT_LOCALE;
            } else if (localeStr.length() == 5) {
                // A five-character value is read as language, separator and country: zh_CN gives
                // language zh and country CN. The middle character is ignored, so zh-CN works the
                // same.
                locale = new Locale(localeStr.substring(0, 2), localeStr.substring(3, 5));
            } else {
                // Any other length is taken whole as the language, so en gives a language-only
                // locale.
                locale = new Locale(localeStr);
            }

            String code = e.getCode();
            String message = e.getMessage();

            // Codes raised with an empty detail, such as 1001, get the bundle text alone. Others,
            // such as 1008 with 500[Internal Server Error], get the bundle text, a colon and that
            // detail.
            if (null == message || "".equals(message)) {
                // A code missing from the bundle, or a missing bundle, throws the unchecked
                // MissingResourceException instead of a RATKException.
                message = ResourceBundle.getBundle(ERROR_FILE, locale).getString(code);
            } else {
                message = ResourceBundle.getBundle(ERROR_FILE, locale).getString(code) + ": " + message;
            }

            // The new exception keeps the code and the underlying cause, but not the caught
            // RATKException itself.
            throw new RATKException(code, message, e.getCause());
        }
    }
}
