/*
 * Runs AppMain in a separate JVM on the test class path, in a temporary working directory, with
 * all output sent to a log file. One test polls the health endpoint until it answers, calls the
 * shutdown endpoint and checks the exit code. The other checks that the help option prints the
 * options and exits.
 */
package app.utils.server;

import static app.utils.server.TestSupport.AUTH;
import static app.utils.server.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppMainTest {

    @TempDir
    Path workDir;

    Process start(String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AppMain.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into the log means everything the service printed is available when an
        // assertion fails.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("out.log").toFile()).start();
    }

    @Test
    void serviceServesUntilShutdown() throws Exception {
        final int port = TestSupport.freePort();
        final Process service = start("--server.port=" + port, "--management.endpoints.web.exposure.include=health,shutdown",
                "--security.user.name=admin", "--security.user.password=secret");
        try {
            final String base = "http://localhost:" + port + "/management";
            int status = 0;
            // Polls up to 300 times, sleeping 100 ms after each refused connection, about 30
            // seconds in all; a non-200 answer is retried at once.
            for (int i = 0; i < 300 && status != 200; i++) {
                try {
                    status = send("GET", base + "/health", "Authorization", AUTH).statusCode();
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            // The log contents are the failure message, so a startup error shows up in the test
            // report.
            assertEquals(200, status, Files.readString(workDir.resolve("out.log")));

            assertEquals(200, send("POST", base + "/shutdown", "Authorization", AUTH).statusCode());
            // Exit code 0 within 30 seconds shows that the shutdown endpoint stops the server and
            // that main returns once its join ends.
            assertTrue(service.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, service.exitValue());
        } finally {
            // Kills the process if a failure left it running, and does no harm once it has exited.
            service.destroyForcibly();
        }
    }

    @Test
    void helpPrintsTheOptionsAndExits() throws Exception {
        final Process help = start("--help");
        assertTrue(help.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, help.exitValue());
        // --help must print the option usage and exit with 0 without starting a server.
        assertTrue(Files.readString(workDir.resolve("out.log")).contains("--server.port=<arg>"));
    }
}
