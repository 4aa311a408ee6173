/*
 * Serves one HTTP request on a loopback port so that a test can catch a download midway. The
 * constructor starts the thread, so accept is already waiting once the object exists. run reads
 * the request head into request, then sends a 200 head that announces the whole body. It sends
 * only the first half of the body and waits on release before it sends the rest. close counts the
 * latch down and closes the server socket, so a pending accept fails and run ends quietly.
 */
package philosophy.quotes.dubapps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A far side that sends the first half of an episode, then holds the rest until released,
 * so that a download is still running when the test acts.
 */
public class HeldServer extends Thread implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url then reads back.
     */
    final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    final String url = "http://localhost:" + socket.getLocalPort() + "/cache/held.mp3";
    final CountDownLatch release = new CountDownLatch(1);
    final byte[] body = Files.readAllBytes(Paths.get("stubs/www/cache/episode2.mp3"));
    volatile String request;

    HeldServer() throws Exception {
        start();
    }

    @Override
    public void run() {
        try (Socket client = socket.accept()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
            StringBuilder head = new StringBuilder();
            for (String line; !(line = reader.readLine()).isEmpty(); ) {
                head.append(line).append('\n');
            }
            request = head.toString();
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
            // For a 1001-byte body, this sends 500 bytes and the later write sends the other 501.
            out.write(body, 0, body.length / 2);
            out.flush();
            release.await(30, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.flush();
        } catch (Exception e) {
            // the test has ended
        }
    }

    @Override
    public void close() throws Exception {
        release.countDown();
        socket.close();
    }
}
