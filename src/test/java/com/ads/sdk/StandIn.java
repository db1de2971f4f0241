package com.ads.sdk;

import java.nio.file.Path;
import java.nio.file.Paths;

import server.StandInServer;

/** Starts the server stand-in in this JVM once, on 127.0.0.1:443 (the pom points the hosts at it). */
final class StandIn {
    private StandIn() {}

    static synchronized void startServer() throws Exception {
        Path dir = Paths.get(System.getProperty("standin.dir", "target/server"));
        try {
            StandInServer.start(443, "127.0.0.1", Paths.get("stubs/server/data"), dir.resolve("server.p12"), "changeit", dir);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
    }
}
