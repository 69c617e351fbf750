/*
 * Runs WraplyPRO's main end to end against an in-process HTTP server, with user.home pointed at a
 * fresh temporary folder for each test. Before each test the server serves a version file reading
 * 2.0 and a program.exe copied from stubs/server. Each test stages files under
 * Documents/Wraply/JAVA, starts the updater on a daemon thread, then polls until launched.log
 * appears (taken as the sign that program.exe ran) or an Error dialog shows. The handler records
 * every requested path so tests can check which downloads happened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the updater as users start it, against a download server on 127.0.0.1; needs a display (xvfb-run). */
public class WraplyPROTest {
    /**
     * A new folder per test serves as the user's home, so installs never leak between cases.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Maps a request path to its response body; a path with no entry gets a 404. Tests add or
     * remove entries to shape what the updater can download.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order; a copy-on-write list because server threads append while the
     * test thread reads.
     */
    private final List<String> fetched = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Path wraply;
    private Path java;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port, which runUpdater reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetched.add(path);
            byte[] body = served.get(path);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Tests that install "2.0" count as up to date against this value; those that install
        // nothing or "1.0" are behind it.
        served.put("/softwareversion.txt", "2.0\n".getBytes());
        served.put("/program.exe", Files.readAllBytes(Paths.get("stubs/server/program.exe")));
        wraply = home.getRoot().toPath().resolve("Documents/Wraply");
        java = wraply.resolve("JAVA");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void upToDateLaunchesInstalledProgramAndFetchesOnlyTheVersion() throws Exception {
        installVersion("2.0");
        Files.write(java.resolve("program.exe"), served.get("/program.exe"));

        runUpdater();

        await("program.exe launched", () -> Files.exists(java.resolve("launched.log")));
        // Exactly one request means neither program.exe nor required.zip was downloaded.
        assertEquals(List.of("/softwareversion.txt"), fetched);
    }

    @Test
    public void offlineLaunchesInstalledProgram() throws Exception {
        installVersion("1.0");
        Files.write(java.resolve("program.exe"), served.get("/program.exe"));
        // With the server stopped the version check cannot complete, yet the installed program
        // must still start.
        server.stop(0);

        runUpdater();

        await("program.exe launched", () -> Files.exists(java.resolve("launched.log")));
    }

    @Test
    public void updateInstallsProgramAndFilesWritesVersionAndLaunches() throws Exception {
        // Only this test serves required.zip, and lib/old.txt checks that the old JAVA contents
        // are replaced rather than merged into.
        served.put("/required.zip", zip("settings.txt", "lib/data.txt"));
        Files.createDirectories(java.resolve("lib"));
        Files.write(java.resolve("lib/old.txt"), new byte[0]);

        runUpdater();

        await("program.exe launched", () -> Files.exists(java.resolve("launched.log")));
        assertTrue(Files.exists(java.resolve("settings.txt")));
        assertTrue(Files.exists(java.resolve("lib/data.txt")));
        assertFalse(Files.exists(java.resolve("lib/old.txt")));
        assertEquals("2.0", Files.readString(java.resolve("softwareversion.txt")));
        // Both the extraction folder and the downloaded archive must be gone after a successful
        // update.
        assertFalse(Files.exists(wraply.resolve("JAVA_TEMP")));
        assertFalse(Files.exists(wraply.resolve("java_temp.zip")));
    }

    @Test
    public void zipEntryEscapingTheTempFolderShowsErrorAndInstallsNothing() throws Exception {
        // The second entry resolves outside JAVA_TEMP into the Wraply folder; since settings.txt
        // comes first, the checks below show nothing already extracted reaches JAVA.
        served.put("/required.zip", zip("settings.txt", "../escaped.txt"));

        runUpdater();

        await("extraction error", () -> errorShown("Invalid zip entry: ../escaped.txt"));
        assertFalse(Files.exists(wraply.resolve("escaped.txt")));
        assertFalse(Files.exists(java.resolve("settings.txt")));
        assertFalse(Files.exists(java.resolve("softwareversion.txt")));
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        // The program download now gets a 404.
        served.remove("/program.exe");

        runUpdater();

        await("download error", () -> errorShown("An error occurred during download"));
    }

    @Test
    public void failedLaunchShowsError() throws Exception {
        // Version is current but no program.exe is written, so the launch itself must fail.
        installVersion("2.0");

        runUpdater();

        await("launch error", () -> errorShown("Failed to launch program.exe"));
    }

    private void installVersion(String version) throws IOException {
        Files.createDirectories(java);
        Files.writeString(java.resolve("softwareversion.txt"), version);
    }

    /**
     * Starts WraplyPRO.main on a thread of its own (a dialog shown off the event thread blocks it), from a class
     * loader of its own, so that its paths and addresses are read anew from this case's home and server.
     */
    private void runUpdater() throws Exception {
        // Both properties are JVM-wide and must be set before the class loads, as each case's
        // paths and server address come from them.
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("wraply.server", "http://127.0.0.1:" + server.getAddress().getPort());
        URL classes = WraplyPRO.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader as parent keeps WraplyPRO from being delegated to the application
        // loader, so its static state starts fresh in every case.
        Class<?> updater = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())
                .loadClass("WraplyPRO");
        Thread main = new Thread(() -> {
            try {
                updater.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a thread blocked behind an open dialog does not keep the JVM alive after the
        // tests.
        main.setDaemon(true);
        main.start();
    }

    /** Whether an "Error" dialog with this text is open; it stays open, since closing it exits the JVM. */
    private static boolean errorShown(String text) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && "Error".equals(((JDialog) window).getTitle())) {
                // JOptionPane dialogs hold the option pane as the first child of the content pane.
                JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                if (String.valueOf(pane.getMessage()).contains(text)) return true;
            }
        }
        return false;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 seconds, checking every 50 ms, and fails the test with the given label
        // when time runs out.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so every entry is non-empty.
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
