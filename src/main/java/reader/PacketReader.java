/*
 * Loop that reads tun packets into one reused buffer, skips those the filter accepts and queues a
 * copy of every other one, until interrupted, end of stream or a read error.
 */
package reader;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import rules.PacketFilter;

public record PacketReader(FileDescriptor tun, BlockingQueue<ByteBuffer> queue, PacketFilter filter) implements Runnable {
    @Override
    public void run() {
        FileInputStream in = new FileInputStream(tun);
        byte[] b = new byte[65535];
        try {
            for (int n; !Thread.interrupted() && (n = in.read(b)) >= 0; ) {
                try {
                    // A packet the filter cannot parse is still queued.
                    if (filter.accept(b, n)) continue;
                } catch (RuntimeException unparsed) { }
                queue.offer(ByteBuffer.wrap(Arrays.copyOf(b, n)));
            }
        } catch (IOException closed) { }
    }
}
