// Stand-in for a network receipt printer: a TCP listener on 127.0.0.1, port 9100 by default, that
// keeps the bytes of each connection as one job once the sender closes it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkPrinter implements Closeable {
    private final ServerSocket server;
    private final LinkedBlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
    private final Thread acceptor = new Thread(this::serve, "network-printer");

    public NetworkPrinter() throws IOException {
        this(9100);
    }

    public NetworkPrinter(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> receive(client), "network-printer-job");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket client) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = client; InputStream in = s.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) job.write(buf, 0, n);
        } catch (IOException e) {
            // a connection reset ends the job with what arrived
        }
        jobs.add(job.toByteArray());
    }

    /** The next finished job, or null when none finishes within the timeout. */
    public byte[] takeJob(long timeoutMs) throws InterruptedException {
        return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Returns once the port is shut: the socket stays listening until the acceptor has left accept(). */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
