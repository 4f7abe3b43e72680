/*
 * Runs the mod in the MinecraftServer class from stubs as a separate JVM per call, in a fresh
 * temporary folder, with commands on standard input. Tests check the combined output and the
 * config and mods files. Only files carry state from one run to the next, as the update test's
 * second start shows.
 */
package gardalix.piotyr;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModInitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String server(String player, int level, String input) throws Exception {
        // Same java and class path as the test; the arguments are player name and permission
        // level, and the temporary folder as working directory puts config and mods there. Merged
        // stderr lets JDA's errors show in the output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MinecraftServer.class.getName(), player, "" + level)
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        server.getOutputStream().write(input.getBytes());
        // Closing stdin ends the server's input loop so it stops; otherwise readAllBytes would
        // wait forever.
        server.getOutputStream().close();
        return new String(server.getInputStream().readAllBytes());
    }

    private Path file(String name) {
        return folder.getRoot().toPath().resolve(name);
    }

    @Test
    public void loadWritesConfig() throws Exception {
        server("ExampleAdmin", 4, "");
        assertTrue(Files.readString(file("config/piotyr.json")).contains("\"token\" : null"));
    }

    @Test
    public void tokenIsSaved() throws Exception {
        assertTrue(server("ExampleAdmin", 4, "/piotyr abc.def\n").contains("set token"));
        assertTrue(Files.readString(file("config/piotyr.json")).contains("\"token\" : \"abc.def\""));
    }

    // JDA can't reach Discord here: its error shows that the bot tried to log in.
    @Test
    public void startLogsInWithTheSavedToken() throws Exception {
        assertTrue(server("ExampleAdmin", 4, "/piotyr abc.def\n/piotyr start\n").contains("net.dv8tion.jda"));
    }

    @Test
    public void stopWhenNotRunning() throws Exception {
        assertTrue(server("ExampleAdmin", 4, "/piotyr stop\n").contains("discord bot is already shut down"));
    }

    @Test
    public void serverStartedStartsTheBotOnlyWithAToken() throws Exception {
        // Without a config no login is tried; the second run finds the written token and starts
        // the bot when the server starts.
        assertFalse(server("ExampleAdmin", 4, "").contains("net.dv8tion.jda"));
        Files.writeString(file("config/piotyr.json"), "{\"token\":\"abc.def\"}");
        assertTrue(server("ExampleAdmin", 4, "").contains("net.dv8tion.jda"));
    }

    @Test
    public void updateDownloadsAndTheNextStartDeletesTheOldJar() throws Exception {
        // "new jar" repeated 500 times is 3,500 bytes, compared byte for byte after the download.
        byte[] jar = "new jar".repeat(500).getBytes();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        http.start();
        String output = server("ExampleAdmin", 4, "/piotyr update http://127.0.0.1:" + http.getAddress().getPort() + "/piotyr-1.0.1.jar\n");
        assertTrue(output.contains("downloaded 100.00%\ndownload complete"));
        assertArrayEquals(jar, Files.readAllBytes(file("mods/piotyr-1.0.1.jar")));
        // An older jar placed beside the new one must be gone after the next start.
        Files.write(file("mods/piotyr-1.0.0.jar"), jar);
        server("ExampleAdmin", 4, "");
        assertFalse(Files.exists(file("mods/piotyr-1.0.0.jar")));
    }

    @Test
    public void failedUpdateAnswersItsMessage() throws Exception {
        // The test expects nothing to listen on port 1, so the refused connection's message comes
        // back on its own line.
        assertTrue(server("ExampleAdmin", 4, "/piotyr update http://127.0.0.1:1/piotyr-1.0.1.jar\n").contains("\nConnection refused\n"));
    }

    @Test
    public void onlyExampleAdminAsOperatorMayUseTheCommand() throws Exception {
        // The dispatcher skips a literal whose requirement fails, so a wrong name at level 4 and
        // the admin at level 0 both get its unknown-command message.
        String output = server("Steve", 4, "/piotyr stop\n");
        assertTrue(output.contains("Unknown or incomplete command"));
        assertFalse(output.contains("shut down"));
        assertTrue(server("ExampleAdmin", 0, "/piotyr stop\n").contains("Unknown or incomplete command"));
    }
}
