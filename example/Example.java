/*
 * The start of the library: sends the user information list query, txCode 1101, to an RA server
 * and prints the result and each user, or the code and message of a RATKException. Built on
 * target/classes (mvn compile), run against the stand-in stubs/RAServer.java:
 *
 *   java -cp target/classes example/Example.java http://127.0.0.1:8080/ [LOCALE] [STORE PASSWORD]
 *   java -cp target/classes example/Example.java 127.0.0.1 8081 [LOCALE] [STORE PASSWORD]
 *
 * With a store and its password, initSSL takes it as key and trust store: HTTPS or an SSL socket.
 */
import cfca.ra.common.vo.request.TxRequestVO;
import cfca.ra.common.vo.response.QueryResponseListVO;
import cfca.ra.common.vo.response.QueryResponseVO;
import cfca.ra.toolkit.CFCARAClient;
import cfca.ra.toolkit.exception.RATKException;

public class Example {

    public static void main(String[] args) {
        CFCARAClient client;
        int next;
        if (args[0].contains("://")) {
            client = new CFCARAClient(args[0], 5000, 10000);
            next = 1;
        } else {
            client = new CFCARAClient(args[0], Integer.parseInt(args[1]), 5000, 10000);
            next = 2;
        }
        TxRequestVO request = new TxRequestVO();
        request.setTxCode("1101");
        // What follows the address: LOCALE, STORE PASSWORD, or LOCALE STORE PASSWORD
        if (args.length - next == 1 || args.length - next == 3) {
            request.setLocale(args[next++]);
        }
        try {
            if (args.length - next == 2) {
                client.initSSL(args[next], args[next + 1], args[next], args[next + 1]);
            }
            QueryResponseListVO response = (QueryResponseListVO) client.process(request);
            System.out.println(response.getResultCode() + " " + response.getResultMessage());
            for (QueryResponseVO user : response.getQueryResponseVOList()) {
                System.out.println(user.getUserName() + " " + user.getStatus());
            }
        } catch (RATKException e) {
            System.out.println(e.getCode() + " " + e.getMessage());
        }
    }
}
