/*
 * Tests the zip and directory modules on files in a JUnit temporary folder. It covers extraction
 * of plain and password-protected archives built by Modules.zip, and refusal of wrong passwords,
 * non-archives and entries whose names climb out of the target. It also covers a move that
 * replaces the destination, a repeated move that fails, and a delete.
 */
package com.brarefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarefen.Modules.RecordingPromise;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    public void unZipExtractsPlainAndPasswordArchives() throws Exception {
        ZipModule module = Modules.get("ZipManager");
        File out = folder.newFolder("out");
        RecordingPromise promise = new RecordingPromise();
        // The plain archive is extracted with an empty password string; its entry a/one.txt lands
        // in a subfolder of out.
        module.unZip(Modules.zip(new File(folder.getRoot(), "plain.zip"), null, "a/one.txt", "one"),
                out.getPath(), "", promise);
        assertEquals(true, promise.value);
        assertEquals("one", read(new File(out, "a/one.txt")));

        String locked = Modules.zip(new File(folder.getRoot(), "locked.zip"), "s3cret", "two.txt", "two");
        module.unZip(locked, out.getPath(), "s3cret", promise);
        assertEquals(true, promise.value);
        assertEquals("two", read(new File(out, "two.txt")));
    }

    @Test
    public void unZipRefusesBadArchivesWrongPasswordsAndEscapingEntries() throws Exception {
        ZipModule module = Modules.get("ZipManager");
        File out = folder.newFolder("out");
        RecordingPromise promise = new RecordingPromise();
        String locked = Modules.zip(new File(folder.getRoot(), "locked.zip"), "s3cret", "two.txt", "two");
        // A wrong password makes the promise resolve false instead of throwing.
        module.unZip(locked, out.getPath(), "wrong", promise);
        assertEquals(false, promise.value);

        File notZip = folder.newFile("bad.zip");
        FileUtils.writeStringToFile(notZip, "not an archive", StandardCharsets.UTF_8);
        // Reset between calls so that a stale false cannot satisfy the next assertion.
        promise.value = null;
        module.unZip(notZip.getPath(), out.getPath(), "", promise);
        assertEquals(false, promise.value);

        // ../outside.txt would resolve to the temporary root, one level above out.
        String escaping = Modules.zip(new File(folder.getRoot(), "escaping.zip"), null,
                "inside.txt", "in", "../outside.txt", "out");
        promise.value = null;
        module.unZip(escaping, out.getPath(), "", promise);
        // Neither entry exists afterwards, not even the harmless inside.txt.
        assertEquals(false, promise.value);
        assertFalse(new File(out, "inside.txt").exists());
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
    }

    @Test
    public void moveDirectoryReplacesTheDestination() throws Exception {
        FileModule module = Modules.get("Directory");
        File source = folder.newFolder("source");
        FileUtils.writeStringToFile(new File(source, "new.txt"), "new", StandardCharsets.UTF_8);
        File destination = folder.newFolder("destination");
        FileUtils.writeStringToFile(new File(destination, "old.txt"), "old", StandardCharsets.UTF_8);
        RecordingPromise promise = new RecordingPromise();
        // The move deletes what the destination held, so old.txt is gone, and it removes the
        // source folder.
        module.moveDirectory(source.getPath(), destination.getPath(), promise);
        assertEquals(true, promise.value);
        assertEquals("new", read(new File(destination, "new.txt")));
        assertFalse(new File(destination, "old.txt").exists());
        assertFalse(source.exists());

        // With the source gone, a second move resolves with the exception's text, which starts
        // with its class name, and leaves the destination untouched.
        module.moveDirectory(source.getPath(), destination.getPath(), promise);
        assertTrue(((String) promise.value).startsWith("java.io.FileNotFoundException"));
        assertEquals("new", read(new File(destination, "new.txt")));

        // deleteDirectory removes the folder itself, not just its contents.
        module.deleteDirectory(destination.getPath(), promise);
        assertEquals(true, promise.value);
        assertFalse(destination.exists());
    }
}
