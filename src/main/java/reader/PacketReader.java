package reader;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import rules.PacketFilter;

// Reads the tun a packet a read; what the filter doesn't take out of the VPN is queued for the native core.
public class PacketReader implements Runnable {
    private final FileDescriptor tun;
    private final BlockingQueue<ByteBuffer> queue;
    private final PacketFilter filter;

    public PacketReader(FileDescriptor tun, BlockingQueue<ByteBuffer> queue, PacketFilter filter) {
        this.tun = tun;
        this.queue = queue;
        this.filter = filter;
    }

    @Override
    public void run() {
        FileInputStream in = new FileInputStream(tun);
        byte[] buffer = new byte[65535];
        try {
            for (int n; !Thread.currentThread().isInterrupted() && (n = in.read(buffer)) >= 0; ) {
                boolean accepted = false;
                try {
                    accepted = filter.accept(buffer, n);
                } catch (RuntimeException unparsed) { }
                if (!accepted) queue.offer(ByteBuffer.wrap(Arrays.copyOf(buffer, n)));
            }
        } catch (IOException closed) { }
    }
}
