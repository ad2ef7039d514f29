/*
 * Checks that walking a tree with FilesAndDirsDeletingVisitor, given one path to keep, removes
 * every other file and every directory left empty, while the kept file, its parent and the walked
 * root stay.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesAndDirsDeletingVisitorTest {

    @TempDir
    Path tmp;

    @Test
    void keepsFileInSubdirectoryAndDeletesTheRest() throws Exception {
        var kept = tmp.resolve("sub/keep.txt");
        // Files lie beside the kept one, at the root, and in directories named to sort before and
        // after sub.
        for (var file : List.of("sub/keep.txt", "sub/drop.txt", "a/drop.txt", "z/drop.txt", "drop.txt")) {
            Files.createDirectories(tmp.resolve(file).getParent());
            Files.writeString(tmp.resolve(file), "x");
        }

        Files.walkFileTree(tmp, new FilesAndDirsDeletingVisitor(tmp, List.of(kept)));

        assertTrue(Files.exists(kept));
        // File.list gives bare names, so a lone sub means a and z were removed once emptied.
        assertArrayEquals(new String[] {"sub"}, tmp.toFile().list());
        assertArrayEquals(new String[] {"keep.txt"}, tmp.resolve("sub").toFile().list());
    }
}
