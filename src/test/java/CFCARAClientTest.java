/*
 * Runs CFCARAClient.process the way a caller would: list queries over HTTP and TCP, and over HTTPS
 * and SSL sockets after initSSL. These go against two RAServer instances that share one user file
 * and are started once for the whole class. Failure cases use replyOnce, a one-connection server
 * that sends a fixed raw reply, and check which RATKException code each broken reply or missing
 * listener produces. A locale test changes the JVM default locale and restores it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cfca.ra.common.vo.request.TxRequestVO;
import cfca.ra.common.vo.response.QueryResponseListVO;
import cfca.ra.common.vo.response.QueryResponseVO;
import cfca.ra.toolkit.CFCARAClient;
import cfca.ra.toolkit.exception.RATKException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CFCARAClient.process as a caller uses it, against the RA server stand-in and against small
 * servers that play broken replies.
 */
public class CFCARAClientTest {

    /**
     * Holds the expected users, one "userName,status" line each, in the order the list query must
     * return them.
     */
    private static final Path USERS = Paths.get("stubs/users.txt");
    private static final String STORE = "stubs/ra.p12";
    private static final String PASSWORD = "ratkpass";

    private static RAServer server;
    /**
     * sslServer is given an SSLContext built from the same store that the clients pass to initSSL,
     * so the one file serves as both key store and trust store on both sides.
     */
    private static RAServer sslServer;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new RAServer(0, 0, USERS, null);
        sslServer = new RAServer(0, 0, USERS, RAServer.sslContext(STORE, PASSWORD));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.close();
        sslServer.close();
    }

    private static TxRequestVO request(String txCode, String locale) {
        TxRequestVO request = new TxRequestVO();
        request.setTxCode(txCode);
        request.setLocale(locale);
        return request;
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The comparison is on the whole list in order, so a missing, extra or reordered user fails,
     * and so does a status that differs from the file.
     */
    private static void assertListQuery(CFCARAClient client) throws Exception {
        QueryResponseListVO response = (QueryResponseListVO) client.process(request("1101", null));
        assertEquals(CFCARAClient.SUCCESS, response.getResultCode());
        List<String> users = new ArrayList<String>();
        for (QueryResponseVO user : response.getQueryResponseVOList()) {
            users.add(user.getUserName() + "," + user.getStatus());
        }
        assertEquals(Files.readAllLines(USERS, StandardCharsets.UTF_8), users);
    }

    /**
     * fail throws an AssertionError, so the final return null is only there to satisfy the
     * compiler.
     */
    private static RATKException failure(CFCARAClient client, TxRequestVO request) {
        try {
            client.process(request);
            fail("no RATKException");
        } catch (RATKException e) {
            return e;
        }
        return null;
    }

    /**
     * A server on 127.0.0.1 that answers its one connection with the given raw reply.
     */
    private static int replyOnce(final String reply) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. The port is returned
        // while the thread is still waiting in accept, and the already-bound listener queues the
        // client's connection until then.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = listener.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The reply is written before the request is read. Shutting down output marks
                    // its end, so a reply without Content-Length still has an end the client can
                    // reach.
                    socket.shutdownOutput();
                    InputStream in = socket.getInputStream();
                    // Reading until -1 keeps the connection open until the client closes its side,
                    // which happens after the reply has been handled.
                    while (in.read() != -1) {
                        // the request is drained until the client closes
                    }
                    socket.close();
                    listener.close();
                } catch (Exception e) {
                    // Errors here are only printed, and the test sees the outcome through the
                    // client's exception or result instead.
                    e.printStackTrace();
                }
            }
        }).start();
        return listener.getLocalPort();
    }

    private static RATKException httpFailure(String reply) throws Exception {
        // Each call starts a fresh one-shot server and sends a 1101 request in the en locale, so
        // messages are compared in English.
        return failure(new CFCARAClient(url(replyOnce(reply)), 5000, 5000), request("1101", "en"));
    }

    @Test
    public void listQueryOverHttp() throws Exception {
        assertListQuery(new CFCARAClient(url(server.httpPort()), 5000, 5000));
    }

    @Test
    public void listQueryOverTcp() throws Exception {
        assertListQuery(new CFCARAClient("127.0.0.1", server.socketPort(), 5000, 5000));
    }

    @Test
    public void tcpReplyLongerThanTheBufferWithBytesAfterIt() throws Exception {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Head><ResultCode>" + CFCARAClient.SUCCESS
                + "</ResultCode><ResultMessage>";
        String tail = "</ResultMessage></Head><Body/></Response>";
        StringBuilder body = new StringBuilder(head);
        // The loop pads with x until body plus tail is exactly 0x0A0A = 2570 characters. All of
        // them are ASCII, so that is also 2570 UTF-8 bytes, and the four bytes "more" come after
        // the declared length.
        while (body.length() < 0x0A0A - tail.length()) {
            body.append('x');
        }
        // "\0\0\n\n" is the reply's length, 0x0A0A, as a 4-byte big-endian int
        int port = replyOnce("\0\0\n\n" + body + tail + "more");
        QueryResponseListVO response = (QueryResponseListVO) new CFCARAClient("127.0.0.1", port, 5000, 5000)
                .process(request("1101", null));
        // A SUCCESS code shows that the client read exactly the declared 2570 bytes as one XML
        // reply and did not append the trailing bytes.
        assertEquals(CFCARAClient.SUCCESS, response.getResultCode());
    }

    @Test
    public void listQueryOverHttpsAfterInitSSL() throws Exception {
        CFCARAClient client = new CFCARAClient(url(sslServer.httpPort()), 5000, 5000);
        // The same store and password are passed as both key store and trust store.
        client.initSSL(STORE, PASSWORD, STORE, PASSWORD);
        assertListQuery(client);
    }

    @Test
    public void listQueryOverSslSocketAfterInitSSL() throws Exception {
        CFCARAClient client = new CFCARAClient("127.0.0.1", sslServer.socketPort(), 5000, 5000);
        client.initSSL(STORE, PASSWORD, STORE, PASSWORD);
        assertListQuery(client);
    }

    @Test
    public void initSSLFailuresGive1003() {
        CFCARAClient client = new CFCARAClient(url(sslServer.httpPort()), 5000, 5000);
        // A wrong password and a store file that does not exist must both give code 1003.
        String[][] stores = {{STORE, "wrong"}, {"stubs/missing.p12", PASSWORD}};
        for (String[] store : stores) {
            try {
                client.initSSL(store[0], store[1], STORE, PASSWORD);
                fail("initSSL with " + store[0] + " " + store[1]);
            } catch (RATKException e) {
                assertEquals(RATKException.TkCode1003, e.getCode());
            }
        }
        try {
            // The nine-argument overload takes the protocol, the key and trust algorithms, and the
            // two store types. An unknown protocol name must also give 1003.
            client.initSSL(STORE, PASSWORD, STORE, PASSWORD, "NoSuchProtocol", CFCARAClient.DEFAULT_KEY_ALGORITHM,
                    CFCARAClient.DEFAULT_TRUST_ALGORITHM, "PKCS12", "PKCS12");
            fail("initSSL with an unknown protocol");
        } catch (RATKException e) {
            assertEquals(RATKException.TkCode1003, e.getCode());
        }
    }

    @Test
    public void unknownTxCodeGives1001InTheRequestsLocale() {
        CFCARAClient client = new CFCARAClient(url(server.httpPort()), 5000, 5000);
        Locale old = Locale.getDefault();
        // With a null locale, the message must be the one expected while the default locale is
        // China. With "en", it must be the English text. The finally block restores the old
        // default so later tests are not affected.
        Locale.setDefault(Locale.CHINA);
        try {
            RATKException e = failure(client, request("9999", null));
            assertEquals(RATKException.TkCode1001, e.getCode());
            assertEquals("\u8bf7\u6c42\u62a5\u6587\u8f6c\u6362\u9519\u8bef", e.getMessage());
            e = failure(client, request("9999", "en"));
            assertEquals(RATKException.TkCode1001, e.getCode());
            assertEquals("Request message conversion error", e.getMessage());
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void brokenHttpRepliesGiveTheirCodes() throws Exception {
        // The expected codes are: a 200 with a body that is not a response gives 1002, and a 500
        // gives 1008 with a message containing the status code and reason phrase.
        assertEquals(RATKException.TkCode1002,
                httpFailure("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello").getCode());
        RATKException e = httpFailure("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n");
        assertEquals(RATKException.TkCode1008, e.getCode());
        assertEquals("HTTP response error: 500[Internal Server Error]", e.getMessage());
        // A 200 without Content-Length gives 1007. A Content-Length of 100 over an 11-byte body
        // gives 1006.
        assertEquals(RATKException.TkCode1007, httpFailure("HTTP/1.1 200 OK\r\n\r\n<Response/>").getCode());
        assertEquals(RATKException.TkCode1006,
                httpFailure("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<Response/>").getCode());
    }

    @Test
    public void portWhereNothingListensGives1009() throws Exception {
        // A port is bound and then freed, so nothing should be listening on it when the HTTP and
        // TCP clients connect. Both must report 1009.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        assertEquals(RATKException.TkCode1009,
                failure(new CFCARAClient(url(port), 5000, 5000), request("1101", null)).getCode());
        assertEquals(RATKException.TkCode1009,
                failure(new CFCARAClient("127.0.0.1", port, 5000, 5000), request("1101", null)).getCode());
    }
}
