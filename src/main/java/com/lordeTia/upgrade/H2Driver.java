/*
 * Makes sure the driver directory holds an H2 JDBC driver that fits the database's on-disk format
 * before the upgrade goes on. handle() reads the format from the properties file and the database
 * files. For format 1 or 2 it keeps a matching jar or extracts one from the currently installed
 * WAR. Only when that leaves no driver does it copy the bundled h2.jar from the new files, and
 * even then not if a jar named h2-1* is present. Failures are logged, not thrown.
 */
package com.lordeTia.upgrade;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Driver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Path installationDir;
    private final Path newFilesDir;

    /**
     * Matches every jar whose name starts with h2, including 1.x jars and the bundled h2.jar.
     */
    private final String H2_FILE_PREFIX = "h2";
    /**
     * Narrower prefix that matches only jars whose names begin with h2-1.
     */
    private final String H2_V1_FILE_PREFIX = "h2-1";
    /**
     * Entry-name prefix inside the WAR that selects the h2 jars in WEB-INF/lib.
     */
    private final String H2_FILE_PREFIX_IN_WAR = "WEB-INF/lib/h2-";

    public H2Driver(Path installationDir, Path newFilesDir) {
        this.installationDir = installationDir;
        this.newFilesDir = newFilesDir;
    }

    public void handle() {
        try {
            var preserved = preserveOldH2DriverIfNecessary();

            if (!preserved) {
                extractH2v2DriverIfNecessary();
            }
        } catch (Exception e) {
            // A missing properties file or an unreadable database header ends up here, so the
            // driver directory is left as it was.
            logger.error("Failed to handle H2 driver.", e);
        }
    }

    /**
     * Returns true when a driver for an old format was found or extracted, which tells handle()
     * not to copy the bundled driver.
     */
    private boolean preserveOldH2DriverIfNecessary() throws IOException {
        // No H2 database gives MAX_VALUE, so the >= 3 branch returns false and the bundled driver
        // is installed.
        var currentH2Format = h2FormatVersion().orElse(Integer.MAX_VALUE);

        if (currentH2Format >= 3) {
            return false;
        }

        var driverDirPath = installationDir.resolve("snow-mirror")
                                           .resolve("data")
                                           .resolve("driver");

        // Format 1 accepts only h2-1* jars, while format 2 accepts any h2* jar. If none is
        // present, the jars packed in the installed WAR are extracted.
        if (currentH2Format == 1 || currentH2Format == 2) {
            var driverFiles = currentH2Format == 1 ? getH2v1DriverFiles(driverDirPath) : getH2DriverFiles(driverDirPath);
            if (!driverFiles.isEmpty()) {
                logger.info("H2 driver is already present. Nothing else to do.");
                return true;
            }
            extractDriverFromCurrentlyInstalledWar();
        }

        // Values below 1 also reach this point; they skip extraction and only look for an existing
        // jar.
        if (!getH2DriverFiles(driverDirPath).isEmpty()) {
            logger.info("H2 driver extracted.");
            return true;
        } else {
            logger.info("H2 driver not present.");
            return false;
        }
    }

    private void extractH2v2DriverIfNecessary() throws IOException {
        var driverDirPath = installationDir.resolve("snow-mirror")
                                           .resolve("data")
                                           .resolve("driver");

        // An existing 1.x jar takes priority over the bundled driver.
        var h2v1Drivers = getH2v1DriverFiles(driverDirPath);
        if (!h2v1Drivers.isEmpty()) {
            logger.info("Not copying H2v2 driver. Using H2v1 to stay backward compatible.");
            return;
        }

        if (Files.exists(driverDirPath)) {
            // delete old H2 v2 driver(s)
            try (var stream = Files.list(driverDirPath)) {
                // Removes earlier jars named h2-2* so they do not sit beside the new h2.jar. A jar
                // that cannot be deleted is logged and the others are still processed.
                stream
                        .filter(it -> it.getFileName() != null && it.getFileName().toString().startsWith("h2-2"))
                        .forEach(it -> {
                            try {
                                logger.info("Deleting old H2 v2 driver.");
                                Files.delete(it);
                                logger.info("Deleted old H2 v2 driver.");
                            }
                            catch (IOException e) {
                                logger.info("Failed to delete " + it, e);
                            }
                        });
            }
        }

        var h2v2JarPath = newFilesDir.resolve("snow-mirror")
                                     .resolve("installation")
                                     .resolve("h2.jar");

        if (!Files.exists(driverDirPath)) {
            FileUtils.forceMkdir(driverDirPath.toFile());
        }

        var h2FilePath = driverDirPath.resolve("h2.jar");

        logger.info("Copying a new version of H2 v2 driver from {} to {}", h2v2JarPath, h2FilePath);
        // Commons IO copyFile overwrites an existing h2.jar at the target.
        FileUtils.copyFile(h2v2JarPath.toFile(), h2FilePath.toFile());
        logger.info("Copied a new version of H2 v2 driver.");
    }

    private Set<Path> getH2v1DriverFiles(Path driverDirPath) throws IOException {
        return getH2DriverFiles(driverDirPath, H2_V1_FILE_PREFIX);
    }

    private Set<Path> getH2DriverFiles(Path driverDirPath) throws IOException {
        return getH2DriverFiles(driverDirPath, H2_FILE_PREFIX);
    }

    /**
     * Looks only at direct children, matching on the file-name prefix. A missing directory yields
     * an empty set.
     */
    private Set<Path> getH2DriverFiles(Path driverDirPath, String fileDriverNamePrefix) throws IOException {
        var h2Drivers = Set.<Path>of();

        if (Files.exists(driverDirPath)) {
            try (var stream = Files.list(driverDirPath)) {
                h2Drivers = stream
                        .filter(it -> it.getFileName() != null && it.getFileName().toString().startsWith(fileDriverNamePrefix))
                        .collect(Collectors.toSet());
            }
        }
        return h2Drivers;
    }

    private void extractDriverFromCurrentlyInstalledWar() throws IOException {
        var warFilePath = installationDir.resolve("snow-mirror")
                                         .resolve("webapp")
                                         .resolve("lordeTia.war");

        var targetDirPath = installationDir.resolve("snow-mirror")
                                           .resolve("data")
                                           .resolve("driver");

        logger.info("Extracting H2 driver from {} to {}", warFilePath, targetDirPath);

        if (!Files.exists(targetDirPath)) {
            FileUtils.forceMkdir(targetDirPath.toFile());
        }

        extractFiles(warFilePath, H2_FILE_PREFIX_IN_WAR, targetDirPath);

        logger.info("Extraction finished.");
    }

    /**
     * An empty result means the properties file has no H2 JDBC URL or neither database file
     * exists. A legacy .h2.db file counts as format 1 without being read. Otherwise the format is
     * read from the .mv.db header.
     */
    public Optional<Integer> h2FormatVersion() throws IOException {
        logger.info("Checking, whether a current installation uses H2 version 1.");

        var format = Optional.<Integer>empty();

        var lordeTiaPropertiesPath = installationDir.resolve("lordeTia.properties");

        // Throws if lordeTia.properties is missing, and handle() then logs and skips all driver
        // work.
        var lines = Files.readAllLines(lordeTiaPropertiesPath);
        // Whitespace is required on both sides of '=': "config.jdbc.url = jdbc:h2:..." matches,
        // but "config.jdbc.url=jdbc:h2:..." does not.
        boolean lordeTiaPropertiesUsesH2 = lines.stream()
                .anyMatch(line -> line.matches(".*config\\.jdbc\\.url\\s+=\\s+jdbc:h2:.*"));

        if (lordeTiaPropertiesUsesH2) {
            var oldH2FileH2DbPath = installationDir.resolve("snow-mirror")
                    .resolve("data")
                    .resolve("h2")
                    .resolve("lordetia.h2.db");

            if (Files.exists(oldH2FileH2DbPath)) {
                format = Optional.of(1);
            } else {
                var oldH2FileMvDbPath = installationDir.resolve("snow-mirror")
                        .resolve("data")
                        .resolve("h2")
                        .resolve("lordetia.mv.db");
                if (Files.exists(oldH2FileMvDbPath)) {
                    format  = Optional.of(getFormatVersion(oldH2FileMvDbPath));
                }
            }
        }

        logger.info("Uses H2: {}", format.map(it -> "yes").orElse("no"));
        logger.info("H2 format: {}", format.map(Object::toString).orElse("-"));
        return format;
    }

    /**
     * Reads only the first text line of the store and keeps what lies between the last "format:"
     * and the next comma. For example, "...,format:2,..." becomes "2,..." and then 2. An empty
     * file throws NoSuchElementException, and a non-numeric value throws NumberFormatException.
     */
    public Integer getFormatVersion(Path h2File) throws IOException {
        try (var lines = Files.lines(h2File)) {
            return lines
                    .findFirst()
                    .map(line -> Integer.valueOf(line.replaceFirst(".*format:", "").replaceFirst(",.*", "")))
                    .orElseThrow();
        }
    }

    /**
     * Reads the archive once and writes each entry whose name starts with the prefix into
     * targetDirPath under its last path segment. Entries with the same file name in different
     * folders overwrite each other.
     */
    public void extractFiles(Path zipFilePath, String fileToExtractPrefix, Path targetDirPath) {
        try (var zis = new ZipInputStream(new FileInputStream(zipFilePath.toFile()))) {
            for (var zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                if (zipEntry.getName().startsWith(fileToExtractPrefix)) {
                    var fileName = zipEntry.getName();
                    var i = zipEntry.getName().lastIndexOf("/");
                    if (i != -1) {
                        fileName = fileName.substring(i + 1);
                    }
                    var newFilePath = targetDirPath.resolve(fileName);

                    // FileOutputStream truncates an existing file, so a re-extracted jar replaces
                    // the old contents.
                    if (!Files.exists(newFilePath)) {
                        Files.createFile(newFilePath);
                    }

                    try (var fos = new FileOutputStream(newFilePath.toFile())) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // ZipInputStream.read returns only the bytes of the current entry and
                        // reports -1 when that entry ends.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    logger.info("Extracted a file from {} to {}", zipFilePath, newFilePath);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
