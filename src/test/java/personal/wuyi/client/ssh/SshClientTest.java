/*
 * Exercises SshClient against a real sshd: downloads over exec and SFTP channels, upload and
 * rename, listings, file attributes and session setup. The server runs on the same machine, so
 * results are checked by reading the remote paths straight from the local file system. Before each
 * test, user.home is pointed at a temporary folder holding an empty .ssh directory, so any
 * known_hosts file under the home directory is one the test wrote. After each test the original
 * user.home is restored and the client is closed.
 */
package personal.wuyi.client.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the sshd on 127.0.0.1:2222 that scripts/start-servers.sh starts; the user
 * sshtest's home holds a.txt, b.txt, docs/ with c.txt and d.txt, and spaced/ with "e f.txt".
 */
public class SshClientTest {
    private static final String REMOTE_HOME = "/home/sshtest/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String userHome = System.getProperty("user.home");
    private SshClient client = new SshClient("127.0.0.1", "sshtest", "sshpass", 2222);

    @Before
    public void useTestHome() throws Exception {
        tmp.newFolder(".ssh");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void close() throws Exception {
        System.setProperty("user.home", userHome);
        client.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloads() throws Exception {
        client.buildSession(false, false);
        File scpFile = new File(tmp.getRoot(), "scp.txt");
        // A file path as the target writes to that file. The next call passes a directory instead
        // and expects the remote name to be kept inside it.
        client.downloadRemoteFileUsingExecChannel("a.txt", scpFile.getPath());
        assertEquals("alpha\n", read(scpFile));

        client.downloadRemoteFileUsingExecChannel("b.txt", tmp.getRoot().getPath());
        assertEquals("bravo\n", read(new File(tmp.getRoot(), "b.txt")));

        File sftpFile = new File(tmp.getRoot(), "sftp.txt");
        client.downloadRemoteFileUsingSftpChannel("docs/c.txt", sftpFile.getPath());
        assertEquals("charlie\n", read(sftpFile));

        File dir = tmp.newFolder("docs");
        // The remote directory is given as an absolute path, and each of its files lands in the
        // local folder under its own name.
        client.downloadDirectory(REMOTE_HOME + "docs", dir.getPath());
        assertEquals("charlie\n", read(new File(dir, "c.txt")));
        assertEquals("delta\n", read(new File(dir, "d.txt")));

        // a name with a space, as the remote listing gives it to the scp command
        client.downloadDirectory(REMOTE_HOME + "spaced", tmp.getRoot().getPath());
        assertEquals("echo\n", read(new File(tmp.getRoot(), "e f.txt")));
    }

    @Test
    public void uploadAndMove() throws Exception {
        client.buildSession(false, false);
        File local = tmp.newFile("up.txt");
        Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
        client.uploadLocalFileToRemote(local.getPath(), "up.txt");
        assertEquals("uploaded", read(new File(REMOTE_HOME, "up.txt")));

        client.moveRemoteFile("up.txt", "moved.txt");
        assertFalse(new File(REMOTE_HOME, "up.txt").exists());
        assertEquals("uploaded", read(new File(REMOTE_HOME, "moved.txt")));
    }

    @Test
    public void listingAndAttributes() throws Exception {
        client.buildSession(false, false);
        List<String> names = client.getAllFileNamesInRemoteDirectory(REMOTE_HOME + "docs");
        Collections.sort(names);
        assertEquals(Arrays.asList("c.txt", "d.txt"), names);
        List<String> paths = client.getAllFileAbsolutePathsInRemoteDirectory(REMOTE_HOME + "docs");
        Collections.sort(paths);
        assertEquals(Arrays.asList(REMOTE_HOME + "docs/c.txt", REMOTE_HOME + "docs/d.txt"), paths);
        assertTrue(client.isExistRemoteFile("docs", "c.txt"));
        assertFalse(client.isExistRemoteFile("docs", "a.txt"));

        // The milliseconds are dropped (12345 ms becomes 12000), because the expected time is in
        // whole seconds.
        long mtime = new File(REMOTE_HOME, "a.txt").lastModified() / 1000 * 1000;
        assertEquals(mtime, client.getLastModifiedDateTimeCalendar("a.txt").getTimeInMillis());
        assertEquals(mtime, client.getLastModifiedDateTimeSqlTimestamp("a.txt").getTime());
        assertEquals(mtime, client.getLastModifiedDateTimeSqlDate("a.txt").getTime());
        assertEquals(mtime, client.getLastModifiedDataTimeUtilDate("a.txt").getTime());
        TimeZone zone = TimeZone.getDefault();
        // Rerunning under a different default time zone checks that the returned instant does not
        // depend on that zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            assertEquals(mtime, client.getLastModifiedDateTimeCalendar("a.txt").getTimeInMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(client.isRemoteDirectory("docs"));
        assertFalse(client.isRemoteDirectory("a.txt"));
        // a.txt holds "alpha\n", which is six bytes.
        assertEquals(6, client.getSizeInBytes("a.txt"));
    }

    @Test
    public void consoleLoginThroughMyUserInfo() throws Exception {
        tmp.newFile(".ssh/known_hosts");
        InputStream stdin = System.in;
        // Two console answers, in order: yes to the unknown-host question raised by the empty
        // known_hosts file, then the password. MyUserInfo reads both from standard input.
        System.setIn(new ByteArrayInputStream("yes\nsshpass\n".getBytes(StandardCharsets.UTF_8)));
        try {
            client.buildSession(true, true);
        } finally {
            System.setIn(stdin);
        }
        // A size query that succeeds shows that the session connected.
        assertEquals(6, client.getSizeInBytes("a.txt"));
    }

    @Test
    public void hostKeyCheckingUsesKnownHosts() throws Exception {
        // With no matching known_hosts entry the connection is not made and getSftpChannel stays
        // null. After the server's key is written under the bracketed host:port form used for a
        // non-default port, the same call connects.
        client.buildSession(true, false);
        assertNull(client.getSftpChannel());

        String hostKey = read(new File("/etc/ssh/client-test/ssh_host_ed25519_key.pub"));
        Files.write(Paths.get(tmp.getRoot().getPath(), ".ssh", "known_hosts"),
                ("[127.0.0.1]:2222 " + hostKey).getBytes(StandardCharsets.UTF_8));
        client.buildSession(true, false);
        assertNotNull(client.getSftpChannel());
    }

    @Test
    public void wrongPasswordLeavesSessionUnconnected() {
        // A refused login must not throw; the unconnected state shows up as a null SFTP channel.
        client.setPassword("wrong");
        client.buildSession(false, false);
        assertNull(client.getSftpChannel());
    }
}
