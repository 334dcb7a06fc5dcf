/*
 * Runs the whole example from a plain main method. It starts the local backend servers, publishes
 * the backend's host as "mrgs.host" and registers the ad API under the "ads" prefix. It then runs
 * ExampleRun through JUnit. Afterwards it prints any failures and every request the backend
 * recorded, and exits with 0 only when the run succeeded.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stub.backend.AdApi;
import stub.backend.BackendServer;
import stub.backend.GraphApi;

/** Starts the stand-in server (and Graph's), then opens the example game under Robolectric and prints what the SDK reports. */
public final class ExampleLauncher {
    public static void main(String[] args) {
        // Robolectric is told not to use its preinstrumented jars. The property is set first,
        // before any test class is loaded.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Facebook's Graph API answers on this machine too: the hosts file of the command line points its names here.
        try (BackendServer server = BackendServer.start(); BackendServer graph = GraphApi.start()) {
            // Must be set before runClasses, because ExampleApplication and ExampleRun read it
            // inside the Robolectric run.
            System.setProperty("mrgs.host", server.host());
            // the ad SDK's API, under the prefix its config names
            AdApi.register(server, "ads");
            Result result = JUnitCore.runClasses(ExampleRun.class);
            result.getFailures().forEach(f -> System.out.println("failed: " + f.getMessage() + "\n" + f.getTrace()));
            System.out.println("requests that reached the stand-in server:");
            // The query is appended only when it is non-empty, so a bare path prints without a
            // trailing "?".
            server.requests.forEach(r -> System.out.println("  " + r.method + " /" + r.path + (r.query.isEmpty() ? "" : "?" + r.query)));
            // Exit code 1 on any failure lets a calling script detect a failed run.
            System.exit(result.wasSuccessful() ? 0 : 1);
        }
    }
}
