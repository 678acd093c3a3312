package com.dalmeria.inevent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Starts the server stand-in (stubs/server) in its own process on a free loopback port and points
 * the app's server setting at it. Shared by every test. The app's services read the setting when the
 * application is created, so tests call start() in a static @BeforeClass method.
 */
public class TestServer {

    private static Process process;
    private static String port = "0";

    /** The running server, started once per test JVM. */
    public static synchronized String start() {
        if (process == null) {
            launch();
        }
        return System.getProperty("inevent.server.url");
    }

    /** A server with the seed data as it ships (on the same port), for a test that needs an unchanged store. */
    public static synchronized String fresh() {
        stop();
        launch();
        return System.getProperty("inevent.server.url");
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static void launch() {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "com.dalmeria.stubserver.StubServer", "--port", port);
            // The start's -Dstart.data names a seed file of the user's choosing.
            if (System.getProperty("start.data") != null) {
                builder.command().addAll(Arrays.asList("--data", System.getProperty("start.data")));
            }
            process = builder.redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("LISTENING ")) {
                System.out.println("[stub server] " + line);
            }
            if (line == null) {
                throw new IllegalStateException("the server stand-in did not start");
            }
            port = line.substring(10).trim();
            System.setProperty("inevent.server.url", "http://127.0.0.1:" + port + "/");
            final Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    started.destroy();
                }
            });
            Thread drain = new Thread() {
                @Override
                public void run() {
                    try {
                        while (started.getInputStream().read() != -1) {
                            // the server's log is not needed
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            drain.setDaemon(true);
            drain.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
