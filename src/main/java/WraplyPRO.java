/*
 * Keeps a local program in step with a download server. At startup, main compares a version string
 * fetched over HTTP with one stored in a local file. If they match, or the server cannot be
 * reached but a local version exists, it starts the stored executable straight away. Otherwise a
 * small undecorated Swing window opens, and a background thread downloads the executable, then a
 * zip archive, then extracts the archive into the install folder. It then records the new version
 * and launches the executable. That thread always works in the same order (exe, zip, extract) and
 * sends every UI change back to the event thread through invokeLater.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Static members handle the version check and launching; instance fields hold the updater window,
 * which exists only on the download path.
 */
public class WraplyPRO {
    /**
     * Every local path is built from the user's home directory, so the install lands in
     * Documents/Wraply for whichever account runs the program.
     */
    private static final String DOCUMENTS_PATH = System.getProperty("user.home") + "/Documents";
    private static final String JAVA_FOLDER = DOCUMENTS_PATH + "/Wraply/JAVA";
    private static final String TEMP_DIR = DOCUMENTS_PATH + "/Wraply/JAVA_TEMP";
    /**
     * The system property wraply.server replaces the default base URL, and every download URL
     * below is built from this value.
     */
    private static final String SERVER_URL = System.getProperty("wraply.server", "https://downloads.example/data");
    private static final String ZIP_URL = SERVER_URL + "/required.zip";
    private static final String EXE_URL = SERVER_URL + "/program.exe";
    /**
     * The archive is saved next to the JAVA folder, not inside it, and is deleted after
     * extraction.
     */
    private static final String ZIP_FILE = DOCUMENTS_PATH + "/Wraply/java_temp.zip";
    private static final String EXE_FILE = DOCUMENTS_PATH + "/Wraply/JAVA/program.exe";

    private static final String VERSION_URL = SERVER_URL + "/softwareversion.txt";
    private static final String VERSION_FILE = JAVA_FOLDER + "/softwareversion.txt";

    /**
     * These fields are set only in showDownloaderWindow; the worker thread reads them later, but
     * only inside invokeLater callbacks.
     */
    private JFrame downloader;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JLabel titleLabel;
    private JPanel mainPanel;

    private static final Color PRIMARY_COLOR = new Color(40, 53, 147);
    private static final Color SECONDARY_COLOR = new Color(25, 118, 210);
    private static final Color BACKGROUND_COLOR = new Color(18, 18, 18);
    private static final Color TEXT_COLOR = new Color(240, 240, 240);
    private static final Color PROGRESS_COLOR = new Color(76, 175, 80);

    public static void main(String[] args) {
        String onlineVersion = getOnlineVersion();
        String localVersion = readLocalVersion();

        // With local "1.2" and online "1.2", or local "1.2" and online "" (server unreachable),
        // the program launches directly. With local "" (no version file), it always downloads,
        // whatever the server returns.
        if ((localVersion.equals(onlineVersion) || onlineVersion.isEmpty()) && !localVersion.isEmpty()) {
            launchExe();
        } else {
            // The window must be built on the Swing event thread, so construction is queued rather
            // than run on the main thread.
            SwingUtilities.invokeLater(() -> new WraplyPRO().showDownloaderWindow());
        }
    }

    /**
     * The child process is started and not waited on; its output streams are never read.
     */
    private static void launchExe() {
        try {
            new File(EXE_FILE).setExecutable(true);
            new ProcessBuilder(EXE_FILE).start();
        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog("Failed to launch program.exe\n" + e.getMessage());
        }
    }

    private static void showErrorDialog(String message) {
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private static String getOnlineVersion() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(2000);

            // A non-200 status yields "", which main treats as "no online version".
            if (conn.getResponseCode() != 200) return "";

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Only the first line is used, trimmed. An empty body makes readLine return null,
                // and the resulting exception is caught below, so the method returns "".
                return reader.readLine().trim();
            }
        } catch (Exception e) {
            System.err.println("Failed to fetch online version: " + e.getMessage());
            return "";
        }
    }

    private static String readLocalVersion() {
        try {
            Path versionPath = Paths.get(VERSION_FILE);
            // A missing file returns "", which forces a download in main.
            if (!Files.exists(versionPath)) return "";
            // Trimming lets a trailing newline in the file still match the trimmed online value.
            return new String(Files.readAllBytes(versionPath)).trim();
        } catch (IOException e) {
            System.err.println("Failed to read local version: " + e.getMessage());
            return "";
        }
    }

    /**
     * Failures are only logged. If the write fails, the old local version stays in place and the
     * next start compares against it again.
     */
    private static void writeLocalVersion(String version) {
        try {
            Path dirPath = Paths.get(JAVA_FOLDER);
            if (!Files.exists(dirPath)) {
                Files.createDirectories(dirPath);
            }
            Files.write(Paths.get(VERSION_FILE), version.getBytes());
        } catch (IOException e) {
            System.err.println("Failed to write local version: " + e.getMessage());
        }
    }

    /**
     * Builds the window and then starts the worker thread, so the labels and progress bar exist
     * before any background update refers to them.
     */
    private void showDownloaderWindow() {
        downloader = new JFrame("WraplyPRO - Updater");
        downloader.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        downloader.setSize(350, 125);
        downloader.setUndecorated(true);
        // The fully transparent frame background, together with the non-opaque panel, leaves the
        // corners outside the rounded rectangle see-through.
        downloader.setBackground(new Color(0, 0, 0, 0));

        // The panel paints its own rounded background with 20-pixel corner arcs, because
        // setOpaque(false) stops the default fill.
        mainPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(BACKGROUND_COLOR);
                g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
                g2d.dispose();
            }
        };

        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setOpaque(false);

        titleLabel = new JLabel("WraplyPRO Updater", JLabel.CENTER);
        titleLabel.setForeground(TEXT_COLOR);
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        titleLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(350, 20));
        progressBar.setForeground(PROGRESS_COLOR);
        progressBar.setBackground(new Color(60, 60, 60));
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        // The custom painter draws the whole track, then the filled part on top. For example, at
        // width 350 and 40 percent complete, progressWidth is 140 pixels.
        progressBar.setUI(new BasicProgressBarUI() {
            @Override
            protected void paintDeterminate(Graphics g, JComponent c) {
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int width = progressBar.getWidth();
                int height = progressBar.getHeight();
                int progressWidth = (int) (width * progressBar.getPercentComplete());

                g2d.setColor(progressBar.getBackground());
                g2d.fillRoundRect(0, 0, width, height, 10, 10);
                g2d.setColor(progressBar.getForeground());
                g2d.fillRoundRect(0, 0, progressWidth, height, 10, 10);
                g2d.dispose();
            }
        });

        JPanel progressPanel = new JPanel();
        progressPanel.setOpaque(false);
        progressPanel.add(progressBar);
        mainPanel.add(progressPanel, BorderLayout.CENTER);

        progressLabel = new JLabel("Starting download...", JLabel.CENTER);
        progressLabel.setForeground(TEXT_COLOR);
        progressLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        progressLabel.setBorder(new EmptyBorder(15, 0, 0, 0));
        mainPanel.add(progressLabel, BorderLayout.SOUTH);

        downloader.setContentPane(mainPanel);

        // The frame is centred on the screen by halving the leftover space on each axis.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        downloader.setLocation((screenSize.width - downloader.getWidth()) / 2,
                               (screenSize.height - downloader.getHeight()) / 2);

        downloader.setVisible(true);

        // The download runs off the event thread so the window can keep repainting while the
        // progress bar moves.
        new Thread(this::downloadExe).start();
    }

    private void downloadExe() {
        try {
            // Creates the JAVA folder that holds the executable before anything is written into
            // it.
            new File(EXE_FILE).getParentFile().mkdirs();

            URL url = new URL(EXE_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // getContentLength returns -1 when the server sends no length, and then the progress
            // stays at 0 for the whole download.
            int fileSize = conn.getContentLength();

            File exeFile = new File(EXE_FILE);
            // Any existing executable is removed before the new one is written, followed by a
            // one-second pause.
            if (exeFile.exists()) {
                Files.delete(Paths.get(EXE_FILE));
                Thread.sleep(1000);
            }

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(EXE_FILE)) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalRead = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // Uses long arithmetic, so totalRead * 100 cannot overflow int. For example,
                    // 512000 bytes read of 2048000 gives 25.
                    int progress = fileSize > 0 ? (int) (totalRead * 100 / fileSize) : 0;

                    // progress is a new effectively final local on each pass, which lets the
                    // lambda capture it; each chunk posts one UI update.
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(progress);
                        progressLabel.setText("Downloading WraplyPRO.exe : " + progress + "%");
                    });
                }
            }

            // The archive download starts only after the executable stream has been fully written
            // and closed.
            downloadJava();

        } catch (Exception e) {
            // On any failure, the dialog is shown on the event thread and the process then exits
            // with status 1. The later steps are skipped.
            SwingUtilities.invokeLater(() -> {
                showErrorDialog("An error occurred during download:\n" + e.getMessage());
                System.exit(1);
            });
        }
    }

    /**
     * Follows the same pattern as downloadExe, with a larger buffer, and then runs the extraction
     * on this same worker thread.
     */
    private void downloadJava() {
        try {
            new File(ZIP_FILE).getParentFile().mkdirs();

            URL url = new URL(ZIP_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int fileSize = conn.getContentLength();

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(ZIP_FILE)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalRead = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    int progress = fileSize > 0 ? (int) (totalRead * 100 / fileSize) : 0;

                    SwingUtilities.invokeLater(() -> {
                        progressBar.setValue(progress);
                        progressLabel.setText("Downloading source files : " + progress + "%");
                    });
                }
            }

            // The label change is queued, while the extraction begins at once on the worker
            // thread.
            SwingUtilities.invokeLater(() -> progressLabel.setText("Extracting files..."));
            extractJava(ZIP_FILE);

        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> {
                showErrorDialog("An error occurred during download:\n" + e.getMessage());
                System.exit(1);
            });
        }
    }

    /**
     * Extracts into a fresh staging folder first. Only after every entry is written are the
     * top-level items moved into JAVA_FOLDER.
     */
    private void extractJava(String zipFile) {
        try {
            File tempDir = new File(TEMP_DIR);
            // Clears leftovers from an earlier run so stale files are not moved into the install.
            if (tempDir.exists()) deleteDirectory(tempDir);
            tempDir.mkdirs();

            ZipFile zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int totalEntries = zip.size();
            int processedEntries = 0;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The check below appends the separator to the prefix, so a sibling path such as
                // JAVA_TEMP2/x does not pass as being inside JAVA_TEMP.
                File entryDest = new File(TEMP_DIR, entry.getName());

                // Refuse entries whose path would escape the temp directory
                if (!entryDest.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    entryDest.mkdirs();
                } else {
                    // Parent folders are created for each file, because an archive may list a file
                    // before its directory entry, or have no directory entry at all.
                    entryDest.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(entryDest)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                }

                processedEntries++;
                // Example: 3 of 12 entries processed gives 25. An archive with no entries never
                // enters the loop, so there is no division by zero.
                int progress = (processedEntries * 100 / totalEntries);

                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(progress);
                    progressLabel.setText("Extracting: " + progress + "%");
                });
            }
            zip.close();

            new File(JAVA_FOLDER).mkdirs();
            // Only top-level names are replaced. A same-named file or folder in JAVA_FOLDER is
            // removed first, and other existing items are left as they are.
            for (File f : new File(TEMP_DIR).listFiles()) {
                File dest = new File(JAVA_FOLDER, f.getName());

                if (dest.exists()) {
                    if (dest.isDirectory()) deleteDirectory(dest);
                    else dest.delete();
                }

                Files.move(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            deleteDirectory(tempDir);
            new File(zipFile).delete();

            // The version is fetched again after installing. An empty result leaves the version
            // file unchanged, so the next start repeats the comparison.
            String onlineVersion = getOnlineVersion();
            if (!onlineVersion.isEmpty()) {
                writeLocalVersion(onlineVersion);
            }

            // The window is disposed and the executable started on the event thread, after all
            // files are in place.
            SwingUtilities.invokeLater(() -> {
                downloader.dispose();
                launchExe();
            });

        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> {
                showErrorDialog("An error occurred during extraction:\n" + e.getMessage());
                System.exit(1);
            });
        }
    }

    /**
     * Deletes depth-first, because a folder can only be removed once it is empty. listFiles
     * returns null for a non-directory or on an I/O error, and the boolean results of delete are
     * not checked.
     */
    private static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        }
        dir.delete();
    }
}
