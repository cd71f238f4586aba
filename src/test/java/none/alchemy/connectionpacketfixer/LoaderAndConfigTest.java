/*
 * Checks startup and the config file. The first case runs the dedicated server in a child JVM,
 * with the loader jar as a Java agent, in an empty temporary directory. It reads the server's
 * merged output until the server listens, then logs in one client over TCP. The other two cases
 * write the config file through TestSupport.config. They then check what FixerConfig.get() holds
 * and what the file contains afterwards.
 */
package none.alchemy.connectionpacketfixer;

import static none.alchemy.connectionpacketfixer.TestSupport.config;
import static none.alchemy.connectionpacketfixer.TestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class LoaderAndConfigTest {
    /**
     * The timeout runs the test in a separate thread, so it fails after 60 s even while readLine
     * is blocked on a server that never logs.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void agentConstructsTheModAndTheServerStartsInAnEmptyDirectory(@TempDir Path dir) throws Exception {
        int port = TestSupport.freePort();
        // Uses the test JVM's own java binary and class path, and the loader.jar system property
        // names the agent jar. redirectErrorStream puts every log line into the one stream read
        // below.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("loader.jar"), "-cp", System.getProperty("java.class.path"),
                "net.minecraft.server.Main", "--port", String.valueOf(port))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            StringBuilder seen = new StringBuilder();
            String line;
            // Stops at the first line containing "Listening on", which is not appended, or at end
            // of stream when the process ends.
            while ((line = log.readLine()) != null && !line.contains("Listening on")) {
                seen.append(line).append('\n');
            }
            // line is null only if the stream ended before the server listened. The collected
            // output then becomes the failure message.
            assertNotNull(line, "server ended early:\n" + seen);
            assertTrue(seen.toString().contains("Connection Packet Fixer initialized"), seen.toString());
            // The config the server wrote into its empty directory must hold 9 top-level keys.
            assertEquals(9, JsonParser.parseString(Files.readString(dir.resolve("config/connectionpacketfixer.json"))).getAsJsonObject().size());
            try (TestSupport.Client client = new TestSupport.Client("127.0.0.1", port)) {
                assertEquals("Ada", client.send(TestSupport.hello("Ada")).loginName());
            }
        } finally {
            // Placed in finally so the child process is ended when an assertion fails too.
            server.destroy();
        }
    }

    @Test
    void anEditedValueIsReadAndMissingKeysAreWrittenBack() throws Exception {
        // Writes only logintimeout. The read must give 7, and the rewritten file must hold all 9
        // top-level keys with the nested 7 kept.
        config(entry("logintimeout", 7));
        assertEquals(7, FixerConfig.get().loginTimeoutSeconds);
        JsonObject written = JsonParser.parseString(Files.readString(Path.of("config", "connectionpacketfixer.json"))).getAsJsonObject();
        assertEquals(9, written.size());
        assertEquals(7, written.getAsJsonObject("logintimeout").get("logintimeout").getAsInt());
    }

    @Test
    void aFileThatIsNotJsonGivesTheDefaultsAndIsKept() throws Exception {
        config(entry("logintimeout", 7));
        // Overwrites the file written just before, so the 120 shows the defaults return rather
        // than the earlier 7.
        config("this is not json {");
        assertEquals(120, FixerConfig.get().loginTimeoutSeconds);
        // The file must keep its broken text rather than be replaced with the defaults.
        assertEquals("this is not json {", Files.readString(Path.of("config", "connectionpacketfixer.json")));
        assertTrue(FixerConfig.get().enableMalformedTrafficDetection);
    }
}
