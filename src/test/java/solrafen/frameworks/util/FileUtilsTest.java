/*
 * Exercises path conversion and splitting, copy naming and parent tests, file creation with POSIX
 * modes, backups and deletes, and SharedFile and SortedProperties persistence. It also covers
 * opening files through an association file and three comparators used to sort files. Each test
 * works inside its own TemporaryFolder. Two expectations depend on whether the run is as root,
 * because root can still write to a file whose write bit is cleared.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * U2, U3, U4: the path helpers, the file helpers and the file orderings.
 */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsAndSplitsPaths() {
        // Each row is an input and its expected result: trailing and repeated slashes are dropped
        // except where they form a root (/, C:/ or a //server prefix), and backslashes become
        // forward slashes.
        String[][] unix = {{"/", "/"}, {"set/", "set"}, {"/tmp///", "/tmp"}, {"\\", "/"},
            {"//server/share/", "//server/share"}, {"C:/", "C:/"}, {"/path/to/the://folder", "/path/to/the:/folder"},
            {"weird/name\\...", "weird/name/..."}, {"C:\\", "C:/"}, {"\\\\server\\path", "//server/path"}};
        for (String[] c : unix) {
            assertEquals(c[0], c[1], FileUtils.toUnixPath(c[0]));
        }
        // The reverse conversion collapses the doubled separator between server and share, keeps
        // the leading pair and drops the trailing slash.
        assertEquals("\\\\server\\share", FileUtils.toWindowsPath("//server//share/"));
        assertEquals("C:\\", FileUtils.toDisplayPath("C:\\"));
        // An empty path displays as the root of the given OS: / on Linux and \ on Windows.
        assertEquals("/", FileUtils.toDisplayPath("", MiscUtils.Os.LINUX));
        assertEquals("\\", FileUtils.toDisplayPath("", MiscUtils.Os.WINDOWS));
        // Stripping stops at a drive root, which keeps one separator.
        assertEquals("C:\\", FileUtils.stripTrailingSlashes("C:\\\\"));
        assertEquals("/", FileUtils.stripTrailingSlashes("/"));

        // Roots have no parent: /, C:/ and //server/share all give null, and the share is the
        // parent of anything directly beneath it.
        assertEquals("/a", FileUtils.parentFromUnixPath("/a/b/"));
        assertEquals("/", FileUtils.parentFromUnixPath("/a"));
        assertNull(FileUtils.parentFromUnixPath("/"));
        assertNull(FileUtils.parentFromUnixPath("C:/"));
        assertNull(FileUtils.parentFromUnixPath("//server/share"));
        assertEquals("//server/share", FileUtils.parentFromUnixPath("//server/share/x"));
        // A root counts as its own file name.
        assertEquals("b", FileUtils.fileNameFromUnixPath("/a/b/"));
        assertEquals("/", FileUtils.fileNameFromUnixPath("/"));
        assertEquals("//server/share", FileUtils.fileNameFromUnixPath("//server/share"));
        assertEquals("C:/", FileUtils.fileNameFromUnixPath("C:/"));
        assertEquals("/a/b", FileUtils.getParentPath("/a/b/c"));
        // Backslashes are accepted, and the parent comes back in Unix form.
        assertEquals("C:/", FileUtils.getParentPath("C:\\a"));
        assertNull(FileUtils.getParentPath("a"));
        assertEquals("C:/", FileUtils.rootOfUnixPath("C:/x"));
        // A relative path has an empty root.
        assertEquals("", FileUtils.rootOfUnixPath("x"));
        // Parts are joined with single slashes; null and bare / parts are skipped, and the result
        // starts with a slash only when the first part has one.
        assertEquals("/a/b/c", FileUtils.unixPathFromParts("/", "/a/", "b", "//c/"));
        assertEquals("a/b", FileUtils.unixPathFromParts("a", null, "/", "b"));
        assertEquals("/base/x/y", FileUtils.concat("/base", "x", "y"));
    }

    @Test
    public void namesCopiesAndFindsParents() {
        // The suffix goes before the extension and counts up past every taken name: copy, then
        // copy 2, then copy 3.
        assertEquals("me copy.txt", FileUtils.generateCopyName("me.txt", Collections.<String>emptyList()));
        assertEquals("me copy 2.txt", FileUtils.generateCopyName("me.txt", Arrays.asList("me copy.txt")));
        assertEquals("folder copy 3", FileUtils.generateCopyName("folder", Arrays.asList("folder copy", "folder copy 2")));
        File root = new File("/a/b");
        assertTrue(FileUtils.isParent(root, new File("/a/b/c/d")));
        // The check works on whole path segments, so /a/bc is not under /a/b, and a path is not
        // its own parent.
        assertFalse(FileUtils.isParent(root, new File("/a/bc")));
        assertFalse(FileUtils.isParent(root, root));
    }

    @Test
    public void createsFilesWithModesBackupsAndDeletes() throws Exception {
        File created = new File(tmp.getRoot(), "created");
        // The mode is an octal string, so 640 reads as rw-r-----.
        FileUtils.createFile(created.getPath(), "640");
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(created.toPath())));
        FileUtils.chmod(created, "600");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(created.toPath())));
        try {
            // Changing the mode of a missing file fails with FileException instead of creating the
            // file.
            FileUtils.chmod(new File(tmp.getRoot(), "missing"), "600");
            fail("chmod of a missing file succeeded");
        } catch (FileUtils.FileException e) {
            assertTrue(e.getMessage().contains("Unable to set file permissions"));
        }

        File file = tmp.newFile("a.txt");
        FileUtils.writeToFile(file, "h\u00e9llo", "UTF-8");
        assertEquals("h\u00e9llo", FileUtils.readFileContents(file, "UTF-8"));
        // A missing file reads as null instead of throwing.
        assertNull(FileUtils.readFileContents(new File(tmp.getRoot(), "missing"), null));
        // The first backup takes name.bak; once that exists, the next one becomes name.2.bak, with
        // the same content.
        assertEquals(new File(tmp.getRoot(), "a.txt.bak"), FileUtils.createBackup(file));
        assertEquals(new File(tmp.getRoot(), "a.txt.2.bak"), FileUtils.createBackup(file));
        assertEquals("h\u00e9llo", FileUtils.readFileContents(new File(tmp.getRoot(), "a.txt.2.bak"), "UTF-8"));
        assertTrue(FileUtils.canWrite(file.getPath()));
        assertTrue(file.setWritable(false));
        // Clearing the write bit makes canWrite false, except as root, where it stays true.
        assertEquals(isRoot(), FileUtils.canWrite(file.getPath()));

        FileUtils.deleteHelper(file);
        assertFalse(file.exists());
        // Deleting a file that is already gone does not throw.
        FileUtils.deleteHelper(file);
        File folder = tmp.newFolder("full");
        new File(folder, "inside").createNewFile();
        try {
            FileUtils.deleteHelper(folder);
            fail("deleted a folder that is not empty");
        } catch (FileUtils.FileException e) {
            // The exception keeps the folder that could not be deleted in its source field.
            assertEquals(folder, e.source);
        }
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    @Test
    public void sharedFilesBackUpWhatAnotherWriterChanged() throws Exception {
        SharedFile shared = new SharedFile(tmp.getRoot(), "shared.txt");
        // A write returns null on success, even when the contents are unchanged.
        assertNull(shared.writeToFile("one"));
        assertNull(shared.writeToFile("one"));
        // After the outside write, the modified time is moved 10 s back, so it differs from the
        // time of SharedFile's own last write.
        FileUtils.writeToFile(shared, "two", "UTF-8");
        assertTrue(shared.setLastModified(shared.lastModified() - 10000));

        // Reading notices the outside change: it returns the new text with a non-null second
        // element and copies the file to shared.txt.bak.
        Pair<String, String> read = shared.readContents();

        assertEquals("two", read.getA());
        assertNotNull(read.getB());
        assertEquals("two", FileUtils.readFileContents(new File(tmp.getRoot(), "shared.txt.bak"), "UTF-8"));
        // After that, writes succeed again and getContents shows the last write.
        assertNull(shared.writeToFile("three"));
        assertEquals("three", shared.getContents());
    }

    @Test
    public void sortedPropertiesSaveOnlyRealChanges() throws Exception {
        File file = new File(tmp.getRoot(), "settings.properties");
        SortedProperties properties = new SortedProperties(file.getPath());
        properties.load();
        // With nothing to save, save returns null and writes no file.
        assertNull(properties.save());
        assertFalse(file.exists());
        properties.setProperty("b", "2");
        properties.setProperty("a", "1");
        assertTrue(properties.isDirty());
        properties.save();
        assertFalse(properties.isDirty());
        // Setting a value equal to the saved one leaves the object clean.
        properties.setProperty("a", "1");
        assertFalse(properties.isDirty());

        SortedProperties loaded = new SortedProperties(file.getPath());
        loaded.load();
        // Keys come back sorted, even though b was set before a.
        assertEquals(Arrays.asList("a", "b"), Collections.list(loaded.keys()));
        assertEquals("2", loaded.getProperty("b"));
        assertFalse(loaded.isDirty());
    }

    @Test
    public void opensFilesWithTheApplicationOfTheAssociationFile() throws Exception {
        File doc = tmp.newFile("doc.html");
        try {
            FileUtils.openFile(new File(tmp.getRoot(), "missing.html").getPath());
            fail("opened a missing file");
        } catch (FileNotFoundException e) {
            // expected
        }
        // Points the lookup of the association file at the temporary folder; the finally block
        // clears it so later tests are unaffected.
        System.setProperty("solrafen.user.dir", tmp.getRoot().getPath());
        try {
            // Skips the test when any default browser is on PATH, since openFile would then find
            // one.
            for (String browser : FileUtils.DEFAULT_LINUX_BROWSERS) {
                for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                    org.junit.Assume.assumeFalse(new File(dir, browser).exists());
                }
            }
            // With no browser and no association file, openFile returns null.
            assertNull(FileUtils.openFile(doc.getPath()));

            // The association names true as the Linux browser; it is a command that exits with 0,
            // so openFile returns a non-null result and the listener sees exit code 0.
            FileUtils.writeToFile(new File(tmp.getRoot(), FileUtils.FILE_ASSOC_NAME), "browser.linux=true\n", null);
            ProcessUtilsTest.Finished finished = new ProcessUtilsTest.Finished();
            assertNotNull(FileUtils.openFile(doc.getPath(), null, finished));
            finished.await();
            assertEquals(0, finished.exitCode);
        } finally {
            System.clearProperty("solrafen.user.dir");
        }
    }

    @Test
    public void ordersFoldersFirstThenByTheirOwnRule() throws Exception {
        File folder = tmp.newFolder("z-folder");
        File older = tmp.newFile("b-older");
        File newer = tmp.newFile("a-newer");
        File readOnly = tmp.newFile("c-read-only");
        // older is dated 60 s before newer, so the order does not depend on when the files were
        // created.
        assertTrue(older.setLastModified(newer.lastModified() - 60000));
        assertTrue(readOnly.setWritable(false));

        List<File> files = Arrays.asList(newer, folder, older);
        Collections.sort(files, FileUtils.getFileComparator());
        // Folders come first, then files from newest to oldest.
        assertEquals(Arrays.asList(folder, newer, older), files);

        FileModifiedDate newerDate = new FileModifiedDate(newer);
        FileModifiedDate missing = new FileModifiedDate(new File(tmp.getRoot(), "missing"));
        List<FileModifiedDate> dates = Arrays.asList(newerDate, new FileModifiedDate(older), missing,
                new FileModifiedDate(folder));
        // This comparator runs the other way: the folder first, then the missing file, then files
        // from oldest to newest.
        Collections.sort(dates, FileUtils.getFileModifiedDateComparator());
        assertTrue(dates.get(0).isDirectory());
        assertEquals(Arrays.asList(missing.getLastModifiedDate(), older.lastModified(), newer.lastModified()),
                Arrays.asList(dates.get(1).getLastModifiedDate(), dates.get(2).getLastModifiedDate().getTime(),
                        dates.get(3).getLastModifiedDate().getTime()));
        // A missing file prints as an empty string.
        assertEquals("", missing.toString());

        List<FileAttributes> attributes = Arrays.asList(new FileAttributes(newer), new FileAttributes(folder),
                new FileAttributes(new File(tmp.getRoot(), "missing")));
        Collections.sort(attributes, FileUtils.getFileAttributesComparator());
        // Attributes sort the folder first, then the missing file (--), then the readable and
        // writable file (rw).
        assertEquals("rw", attributes.get(0).toString());
        assertTrue(attributes.get(0).isDirectory());
        assertEquals(Arrays.asList("--", "rw"), Arrays.asList(attributes.get(1).toString(), attributes.get(2).toString()));
        // Without the write bit, the file shows r-, unless the run is as root.
        assertEquals(isRoot() ? "rw" : "r-", new FileAttributes(readOnly).toString());
    }
}
