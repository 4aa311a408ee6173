/*
 * Makes sure the local feed server (a python3 script on port 8089) is reachable before tests use
 * it. A successful TCP connect to the port counts as running, so nothing is spawned twice.
 * Otherwise it starts the script and polls the port up to 100 times, 50 ms apart.
 */
package philosophy.quotes.dubapps;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stub server (stubs/server.py, on localhost:8089) unless it is running already; it
 * runs until the JVM exits.
 */
public class StubServer {
    static final int PORT = 8089;

    /**
     * Synchronized so that two concurrent first callers cannot each start a server.
     */
    static synchronized void ensureRunning() {
        if (isUp()) {
            return;
        }
        try {
            // Output is discarded, so the child process never blocks on a full pipe that nobody
            // reads.
            Process server = new ProcessBuilder("python3", new File("stubs/server.py").getAbsolutePath(), String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The hook destroys the process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 100 && !isUp(); i++) {
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
