package com.ralrerix.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the configuration server replacement (stubs/ConfigServer.java) on a free loopback port,
 * once for the test run.
 */
public final class ConfigServerProcess {

    private static String baseUrl;

    private ConfigServerProcess() {
    }

    /** "http://127.0.0.1:PORT/config", the server started on first use. */
    public static synchronized String baseUrl() throws IOException {
        if (baseUrl == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process process = new ProcessBuilder(java, "stubs/ConfigServer.java", "0", "stubs/data")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("listening on ")) {
                throw new IOException("The configuration server did not start: " + line);
            }
            baseUrl = "http://127.0.0.1:" + line.substring("listening on ".length()).trim() + "/config";
        }
        return baseUrl;
    }

    /** The URL of a stored configuration, as the app asks for it. */
    public static String configUrl(String id) throws IOException {
        return baseUrl() + "?taskContentType=JSON&configurationID=" + id;
    }
}
