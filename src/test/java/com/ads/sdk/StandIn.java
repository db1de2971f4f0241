package com.ads.sdk;

import java.nio.file.Path;
import java.nio.file.Paths;

import server.StandInServer;

/** Starts the server stand-in in this JVM once, on port 443 of the loopback address that the pom points the hosts at. */
final class StandIn {
    private StandIn() {}

    static synchronized void startServer() throws Exception {
        Path dir = Paths.get(System.getProperty("standin.dir", "target/server"));
        try {
            StandInServer.start(443, System.getProperty("standin.bind", "127.0.0.1"), Paths.get("stubs/server/data"), dir.resolve("server.p12"), "changeit", dir);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
    }
}
