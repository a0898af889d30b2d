/*
 * Hook run on each outgoing socket; false abandons that relay.
 */
package tunnel;

import java.net.DatagramSocket;
import java.net.Socket;

public interface SocketProtector {
    boolean protect(DatagramSocket socket);

    boolean protect(Socket socket);
}
