/*
 * Deletes everything under a directory tree during a walk, except the paths listed as exceptions.
 * The walk calls preVisitDirectory on entering a directory, visitFile for each file in it, and
 * postVisitDirectory once its entries are done. A listed directory has its whole subtree skipped,
 * a listed file is left in place, and every other file and directory is removed. The root itself
 * is emptied but not removed.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

public class FilesAndDirsDeletingVisitor extends SimpleFileVisitor<Path> {

    /**
     * Root of the walk; it is compared with Files.isSameFile, so it has to exist.
     */
    private final Path dir;
    private final List<Path> exceptions;

    public FilesAndDirsDeletingVisitor(Path dir, List<Path> exceptions) {
        this.dir = dir;
        this.exceptions = exceptions;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path visitDir, BasicFileAttributes attrs) throws IOException {
        if (Files.isSameFile(visitDir, dir)) {
            return FileVisitResult.CONTINUE;
        }

        for (Path exc : exceptions) {
            // Path.startsWith compares whole name elements, so an exception /a/b matches /a/b/c
            // but not /a/bc.
            if (Files.isDirectory(exc) && visitDir.startsWith(exc)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        for (Path exc : exceptions) {
            if (!Files.isDirectory(exc) && Files.isSameFile(file, exc)) {
                return FileVisitResult.CONTINUE;
            }
        }

        Files.deleteIfExists(file);

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path visitDir, IOException exc) throws IOException {
        if (exc != null) {
            // Rethrowing the error from listing this directory ends the walk, and
            // Files.walkFileTree passes the error on to its caller.
            throw exc;
        }

        for (Path ex : exceptions) {
            // A directory skipped in preVisitDirectory never reaches this method, so this keeps
            // any listed directory that is reached, such as a listed root.
            if (Files.isDirectory(ex) && Files.isSameFile(visitDir, ex)) {
                return FileVisitResult.CONTINUE;
            }
        }

        // The root is emptied but never removed.
        if (!Files.isSameFile(visitDir, dir)) {
            try {
                Files.deleteIfExists(visitDir);
            } catch (DirectoryNotEmptyException e) {
                // A kept file or directory is still inside, so this directory stays too.
            }
        }

        return FileVisitResult.CONTINUE;
    }
}
