/*
 * A plain stand-in for the RA server, JDK only, for the example and the tests; it is not the real
 * server. It listens on 127.0.0.1: HTTP on one port (POST, a reply of 200 with a Content-Length)
 * and TCP on another, where each message is its UTF-8 bytes preceded by their count as a 4-byte
 * big-endian int, as SocketConnector sends it. From each request it reads <TxCode>. For 1101, the
 * user information list query, it answers result 0000 and the users of the data file, one user a
 * line as name,status; for any other txCode, a result of 9999 saying the transaction is unknown.
 * Given a PKCS12 store and its password, it serves HTTPS and SSL instead, with the store as its key
 * and trust store, and asks for the client's certificate.
 *
 * Start: java stubs/RAServer.java --http 8080 --socket 8081 [--store stubs/ra.p12 --password PASS]
 *        stubs/users.txt
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class RAServer implements Closeable {

    private static final Pattern TX_CODE = Pattern.compile("<TxCode>(.*?)</TxCode>");

    private final Path users;
    private final HttpServer http;
    private final ServerSocket socket;

    /**
     * Starts both listeners on 127.0.0.1; a port of 0 takes any free one. With an SSLContext they
     * serve HTTPS and SSL and need the client's certificate.
     */
    public RAServer(int httpPort, int socketPort, Path users, final SSLContext ssl) throws IOException {
        this.users = users;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (ssl == null) {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            socket = new ServerSocket(socketPort, 50, loopback);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = ssl.getDefaultSSLParameters();
                    parameters.setNeedClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            http = https;
            socket = ssl.getServerSocketFactory().createServerSocket(socketPort, 50, loopback);
            ((SSLServerSocket) socket).setNeedClientAuth(true);
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String length = exchange.getRequestHeaders().getFirst("Content-Length");
                    byte[] request = new byte[Integer.parseInt(length)];
                    new DataInputStream(exchange.getRequestBody()).readFully(request);
                    byte[] reply = reply(request);
                    exchange.sendResponseHeaders(200, reply.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.flush();
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        serve(socket.accept());
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.getLocalPort();
    }

    private void serve(final Socket client) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    byte[] request = new byte[in.readInt()];
                    in.readFully(request);
                    byte[] reply = reply(request);
                    DataOutputStream out = new DataOutputStream(client.getOutputStream());
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The reply to one request, built from its txCode and the data file.
     */
    private byte[] reply(byte[] request) throws IOException {
        Matcher matcher = TX_CODE.matcher(new String(request, StandardCharsets.UTF_8));
        String txCode = matcher.find() ? matcher.group(1) : "";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Head>");
        if (!"1101".equals(txCode)) {
            sb.append("<ResultCode>9999</ResultCode><ResultMessage>unknown transaction[").append(txCode)
                    .append("]</ResultMessage></Head></Response>");
        } else {
            sb.append("<ResultCode>0000</ResultCode><ResultMessage>success</ResultMessage></Head><Body>");
            for (String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
                String[] user = line.split(",", 2);
                if (user.length == 2) {
                    sb.append("<User><UserName>").append(user[0].trim()).append("</UserName><Status>")
                            .append(user[1].trim()).append("</Status></User>");
                }
            }
            sb.append("</Body></Response>");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        socket.close();
    }

    /**
     * A context whose key and trust store are both the PKCS12 store.
     */
    public static SSLContext sslContext(String store, String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = Files.newInputStream(Paths.get(store));
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * Arguments: --http PORT --socket PORT [--store FILE --password PASS] USERS_FILE
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int httpPort = -1;
        int socketPort = -1;
        String store = null;
        String password = null;
        String users = null;
        for (int i = 0; i < args.length; i++) {
            if ("--http".equals(args[i])) {
                httpPort = Integer.parseInt(args[++i]);
            } else if ("--socket".equals(args[i])) {
                socketPort = Integer.parseInt(args[++i]);
            } else if ("--store".equals(args[i])) {
                store = args[++i];
            } else if ("--password".equals(args[i])) {
                password = args[++i];
            } else {
                users = args[i];
            }
        }
        if (httpPort < 0 || socketPort < 0 || users == null || (store == null) != (password == null)) {
            System.err.println("usage: java stubs/RAServer.java --http PORT --socket PORT"
                    + " [--store FILE --password PASS] USERS_FILE");
            System.exit(2);
        }
        RAServer server = new RAServer(httpPort, socketPort, Paths.get(users),
                store == null ? null : sslContext(store, password));
        System.out.println("RA server stand-in: " + (store == null ? "http" : "https") + "://127.0.0.1:"
                + server.httpPort() + "/ and " + (store == null ? "" : "SSL ") + "socket 127.0.0.1 "
                + server.socketPort());
    }
}
