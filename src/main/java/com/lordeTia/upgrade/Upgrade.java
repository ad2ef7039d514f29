/*
 * Upgrades a LordeTia installation in place from a directory of new files, given the installation
 * directory and an optional new-files directory. It first points Log4j at a log file under the
 * installation, then checks the arguments and finds the new-files directory. Next it backs up the
 * config, deletes or empties the old directories while keeping data and selected config, and
 * copies the new files in. Last it upgrades server.xml and web.xml and updates the keystore. The
 * order matters: the backup must come before cleaning, and the copy must come before the config
 * upgrades.
 */
package com.lordeTia.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade {

    /**
     * Stays null until main sets the logging system properties. logLogo, getNewFilesDir and the
     * instance methods all use it, so they must not run before that point.
     */
    private static Logger logger = null;

    public static void main(String[] args) {
        try {
            // Both properties are set before the first LoggerFactory.getLogger call, because Log4j
            // reads its configuration file when it first initialises.
            System.setProperty("lordeTia.logPath", getLogPath(args));
            System.setProperty("log4j2.configurationFile", "log4j2-upgrade.xml");
            logger = LoggerFactory.getLogger(Upgrade.class);

            logLogo();
            logger.info("Upgrading LordeTia.");
            // Wrong argument counts end with exit code 2. getLogPath has already run by then, but
            // it handles null or empty args.
            if (args == null || args.length == 0 || args.length > 2) {
                logger.error("Failed to upgrade LordeTia. Incorrect number of parameters");
                logger.info("Expected parameters: 1. Installation directory (mandatory), 2. Directory with new files (optional).");
                System.exit(2);
            }

            String root = args[0];
            logger.info("LordeTia path: {}", root);

            String newFilesDirArg = args.length > 1 ? args[1] : null;
            // Falls back to a path found from the running jar when no second argument is given. It
            // may exit with code 3 before returning.
            var newFilesDir = getNewFilesDir(newFilesDirArg);
            logger.info("Directory with new files: {}", newFilesDir);

            var rootDirPath = Path.of(root);
            Path serverXmlPath = Path.of(root + "/conf/server.xml");
            Path sslConfigJsonPath = Path.of(root + "/conf/sslConfig.json");
            Path webXmlPath = Path.of(root + "/conf/web.xml");

            var tomcatBinary = new TomcatBinary(rootDirPath);
            var keystore = new Keystore(rootDirPath);
            var upgrade = new Upgrade();

            // These steps run before any cleaning, so H2Driver gets the old tree and the new-files
            // directory while both are still intact.
            tomcatBinary.deleteAndRetryIfNotAccessible();
            var h2Driver = new H2Driver(rootDirPath, newFilesDir);
            h2Driver.handle();

            // Backs up server.xml, web.xml and lordeTia.properties into snow-mirror/data/backup,
            // which survives the snow-mirror clean because data is kept.
            upgrade.backupSelectedFiles(rootDirPath);

            // license is deleted here and never recreated. work and webapps are recreated empty
            // further down.
            upgrade.deleteOldDirs(rootDirPath);
            upgrade.deleteDirectory(Path.of(root + "/snow-mirror-themes"));
            // Everything under conf except these three files is removed. The copy step later skips
            // server.xml and web.xml, so the installed versions of those two survive for ServerXml
            // and WebXml to upgrade.
            upgrade.cleanAll(Path.of(root + "/conf"), List.of(serverXmlPath, webXmlPath, sslConfigJsonPath));
            // Keeps snow-mirror/data, which holds the backup made just above.
            upgrade.cleanAll(Path.of(root + "/snow-mirror"), List.of(Path.of(root + "/snow-mirror/data")));
            // Only top-level regular files are considered, so subdirectories of the root are not
            // touched by this call.
            upgrade.cleanFiles(
                rootDirPath,
                List.of("lordeTia.properties", "lordeTia.jks", "lordeTia-https.jks", "uninstall.info")
            );

            var dirsToCleanAndRecreate = List.of(
                rootDirPath.resolve("work"),
                rootDirPath.resolve("webapps")
            );
            // Files.createDirectory throws if the directory still exists. That fails the upgrade
            // with exit code 1 when deleteOldDirs left it behind.
            dirsToCleanAndRecreate.forEach(upgrade::createEmptyDir);

            upgrade.copyFiles(rootDirPath, newFilesDir);

            new ServerXml(serverXmlPath, sslConfigJsonPath).upgrade();
            new WebXml(webXmlPath).upgrade();
            keystore.importTrustedCertificates();
            keystore.importLordeTiaJksToCacerts();

            logger.info("Upgrade finished.");

        } catch (Exception e) {
            // Any failure after the logger exists is logged, printed to stdout with its stack
            // trace, and ends with exit code 1.
            logger.error("Failure.", e);
            System.out.println("Upgrade failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                // Shuts Log4j down so buffered log output is flushed when main returns.
                // System.exit calls inside the try leave without reaching this.
                LogManager.shutdown();
            } catch (Exception ignore) {}
        }
    }

    /**
     * bin and lib are copied whole. conf skips server.xml and web.xml at every depth, since
     * FileUtils applies the filter while recursing. snow-mirror skips snow-mirror-upgrade.jar and
     * h2.jar. Existing destination files are overwritten by FileUtils.copyDirectory.
     */
    private void copyFiles(Path rootDir, Path newVersionDir) throws IOException {
        copyDir(rootDir, newVersionDir, "bin");
        copyDir(rootDir, newVersionDir, "lib");
        copyDir(rootDir, newVersionDir, "conf", pathname ->
            !"server.xml".equalsIgnoreCase(pathname.getName()) && !"web.xml".equalsIgnoreCase(pathname.getName()));
        copyDir(rootDir, newVersionDir, "snow-mirror", pathname ->
            !"snow-mirror-upgrade.jar".equalsIgnoreCase(pathname.getName())
                && !"h2.jar".equalsIgnoreCase(pathname.getName())
        );
        logger.info("Copying files from {} to {}", newVersionDir, rootDir);

        // Top-level files are copied only when absent, so files kept by cleanFiles, such as
        // lordeTia.properties, are never overwritten.
        try (var listStream = Files.list(newVersionDir)) {
            // Each IOException is wrapped in a RuntimeException because the forEach lambda cannot
            // throw checked exceptions. The wrapper reaches main's catch.
            listStream
                .filter(Files::isRegularFile)
                .forEach(file -> {
                    try {
                        var destPath = rootDir.resolve(file.getFileName());
                        if (!Files.exists(destPath)) {
                            logger.info("Copying {} to {}.", file, destPath);
                            Files.copy(file, destPath);
                        } else {
                            logger.info("Not copying {} to {}: it already exists.", file, destPath);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
        }
        logger.info("Finished.");
    }

    /**
     * FileUtils.copyDirectory creates destDir if needed and overwrites files already there.
     */
    private void copyDir(Path rootDir, Path newVersionDir, String dir) throws IOException {
        File srcDir = newVersionDir.resolve(dir).toFile();
        File destDir = rootDir.resolve(dir).toFile();
        logger.info("Copying {} to {}", srcDir.getAbsolutePath(), destDir.getAbsolutePath());
        FileUtils.copyDirectory(srcDir, destDir);
        logger.info("Finished.");
    }

    private void copyDir(Path rootDir, Path newVersionDir, String dir, FileFilter filter) throws IOException {
        FileUtils.copyDirectory(newVersionDir.resolve(dir).toFile(), rootDir.resolve(dir).toFile(), filter);
    }

    /**
     * Puts a copy of server.xml, web.xml and lordeTia.properties in snow-mirror/data/backup. Each
     * entry is independent, so the unspecified iteration order of Map.of does not matter.
     */
    private void backupSelectedFiles(Path rootDir) throws IOException {
        var backupDirPath = rootDir.resolve("snow-mirror").resolve("data").resolve("backup");
        var backupServerXml = backupDirPath.resolve("server.xml");
        var backupWebXml = backupDirPath.resolve("web.xml");

        FileUtils.forceMkdir(backupDirPath.toFile());

        var map = Map.of(
            rootDir.resolve("conf").resolve("server.xml"), backupServerXml,
            rootDir.resolve("conf").resolve("web.xml"), backupWebXml,
            rootDir.resolve("lordeTia.properties"), backupDirPath.resolve("lordeTia.properties")
        );

        for (var e: map.entrySet()) {
            // Clears any earlier backup first. Files.copy without REPLACE_EXISTING would throw on
            // an existing target, and when the source is gone no stale copy is left.
            Files.deleteIfExists(e.getValue());

            if (!Files.exists(e.getKey())) {
                logger.info("Not backing up {}. It does not exist.", e.getKey());
                continue;
            }
            Files.copy(e.getKey(), e.getValue());
        }
    }

    private void deleteOldDirs(Path rootDir) {
        deleteDirectory(rootDir.resolve("bin"));
        deleteDirectory(rootDir.resolve("lib"));
        deleteDirectory(rootDir.resolve("license"));
        deleteDirectory(rootDir.resolve("work"));
        deleteDirectory(rootDir.resolve("webapps"));
    }

    private void createEmptyDir(Path dir) {
        try {
            logger.info("Creating directory: {}", dir);
            Files.createDirectory(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes a directory tree if it exists. A missing directory is a no-op.
     */
    private void deleteDirectory(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }

        logger.info("Deleting directory: {}", dir);

        try (var pathStream = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when its turn comes. For example, root/a/b.txt is removed before root/a, and root/a
            // before root.
            pathStream
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);

        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }

        logger.info("Finished.");
    }

    /**
     * Deletes the contents of dir, but not the paths in exceptions. It copies the list because
     * List.of is immutable and the loop below removes entries.
     */
    private void cleanAll(Path dir, List<Path> exceptions) {
        try {
            var mutableExceptions = new ArrayList<>(exceptions);
            logger.info(
                "Deleting all directories and files from '{}' except for: {}",
                dir,
                mutableExceptions.stream().map(Path::toString).collect(Collectors.joining(", "))
            );

            // Drops exception paths that do not exist, so only existing ones reach
            // FilesAndDirsDeletingVisitor.
            var exceptionsIterator = mutableExceptions.iterator();
            while (exceptionsIterator.hasNext()) {
                var exceptionPath = exceptionsIterator.next();
                if (!Files.exists(exceptionPath)) {
                    logger.info("Skipping non-existing exception path: {}", exceptionPath);
                    exceptionsIterator.remove();
                }
            }

            if (Files.exists(dir)) {
                Files.walkFileTree(dir, new FilesAndDirsDeletingVisitor(dir, mutableExceptions));
            } else {
                logger.info("Directory does not exists: {}", dir);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }

        logger.info("Finished.");
    }

    /**
     * Deletes the regular files directly in dir whose names are not in exceptions. It does not
     * recurse.
     */
    private void cleanFiles(Path dir, List<String> exceptions) {
        try {
            logger.info("Deleting all files from '{}' except for: {}", dir, String.join(", ", exceptions));
            var exceptionPaths = exceptions.stream().map(it -> Path.of(dir + "/" + it)).collect(Collectors.toList());

            try (var stream = Files.list(dir)) {
                stream
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        try {
                            for (var exceptionPath: exceptionPaths) {
                                // The exists check must come first, because Files.isSameFile
                                // throws NoSuchFileException when exceptionPath is missing. For
                                // example, with lordeTia.properties and readme.txt in dir, only
                                // readme.txt is deleted.
                                if (Files.exists(exceptionPath) && Files.isSameFile(path, exceptionPath)) {
                                    return false;
                                }
                            }
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to clean files in directory: " + dir, e);
                        }
                        return true;
                    })
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }

        logger.info("Finished.");
    }

    /**
     * Needs the logger to be initialised, so only main calls it, after LoggerFactory.getLogger.
     */
    public static void logLogo() {
        logger.info("{}",
                        "\n\n " +
                        "  _____                              __  __   _                                        \n"                  +
                        "  / ____|                            |  \\/  | (_)                                      \n"                  +
                        " | (___    _ __     ___   __      __ | \\  / |  _   _ __   _ __    ___    _ __          \n"  +
                        "  \\___ \\  | '_ \\   / _ \\  \\ \\ /\\ / / | |\\/| | | | | '__| | '__|  / _ \\  | '__| \n"             +
                        "  ____) | | | | | | (_) |  \\ V  V /  | |  | | | | | |    | |    | (_) | | |            \n"             +
                        " |_____/  |_| |_|  \\___/    \\_/\\_/   |_|  |_| |_| |_|    |_|     \\___/  |_|         \n"      +
                        " ______________________________________________________________________________         \n"         +
                        "              LordeTia - Data Replication Tool for ServiceNow                         \n"         +
                        " ______________________________________________________________________________         \n"         +
                        ""
        );
    }

    /**
     * Builds the log file path from the first argument, adding a separator when it lacks one.
     * "/opt/app" gives "/opt/app/logs/upgrade-tool.log". Null or empty args give
     * "logs/upgrade-tool.log", relative to the working directory.
     */
    private static String getLogPath(String[] args) {
        var path = args != null && args.length >= 1 ? args[0] : "";
        if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + "/";
        }
        return path + "logs/upgrade-tool.log";
    }

    /**
     * Without an argument, it takes the third ancestor of the running jar.
     * /tmp/new/a/b/upgrade.jar gives /tmp/new/a/b, then /tmp/new/a, then /tmp/new. Each ancestor
     * must exist, or getParent throws.
     */
    private static Path getNewFilesDir(String newFilesDirArg) throws IOException {
        Path newFilesDirPath;
        if (newFilesDirArg != null) {
            newFilesDirPath = Path.of(newFilesDirArg);
        } else {
            var thisFilePath = getThisFilePath();
            var installationDirPath = getParent(thisFilePath);
            var lordeTiaDirPath = getParent(installationDirPath);
            newFilesDirPath = getParent(lordeTiaDirPath);
        }

        var lordeTiaProperties = newFilesDirPath.resolve("lordeTia.properties");

        // Logs the absolute location checked, so a failed lookup shows which path was tried.
        logger.info(lordeTiaProperties.toAbsolutePath().toString());

        // A directory counts as holding new files only if it contains lordeTia.properties;
        // otherwise the tool exits with code 3.
        if (!Files.exists(lordeTiaProperties)) {
            logger.info("Failed to find a directory with new files.");
            System.exit(3);
        }

        return newFilesDirPath;
    }

    /**
     * Returns the parent only when it exists. A null parent (path at a filesystem root) or a
     * missing one throws a RuntimeException, which becomes exit code 1.
     */
    public static Path getParent(Path path) {
        var parent = path.getParent();
        checkPathExists(parent);
        return parent;
    }

    private static void checkPathExists(Path path) {
        if (path == null || !Files.exists(path)) {
            throw new RuntimeException("Failed to find a directory with new files.");
        }
    }

    private static Path getThisFilePath() {
        // The code-source location is a URL path, so characters such as spaces arrive
        // percent-encoded ("%20"). They are decoded before the path is used as a file name.
        var path = Upgrade.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            //do not decode
        }
        var jarFile = new File(path);
        var absolutePath = jarFile.getAbsolutePath();
        logger.info("This file path: {}", absolutePath);
        return Path.of(absolutePath);
    }
}
