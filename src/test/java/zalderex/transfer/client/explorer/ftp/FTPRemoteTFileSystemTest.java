/*
 * Integration tests that drive FTPRemoteTFileSystem against a live FTP server serving the local
 * HOME folder. Each test lays out files with java.nio, calls the explorer, and then checks both
 * the disk and the recorded events. setUp builds two explorers, one with the right password and
 * one whose login is refused, and both report to one listener that appends to a shared list. Each
 * test that touches the disk works in its own folder under HOME.
 */
package zalderex.transfer.client.explorer.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import zalderex.transfer.client.core.TransferException;
import zalderex.transfer.client.explorer.core.ExplorerEvent;
import zalderex.transfer.client.explorer.core.ExplorerListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.ftp.FTPUploadTransfer;

/**
 * Runs against the proftpd of ftpd.sh: 127.0.0.1:2121, user and password "explorer", home
 * target/ftphome seen as "/".
 */
public class FTPRemoteTFileSystemTest {
  private static final Path HOME = Paths.get("target/ftphome");

  /**
   * JUnit makes a new instance for every test, so this list starts empty each time.
   */
  private List events = new ArrayList();
  /**
   * Records each event as phase, type and success, for example "complete 3 false", so that tests
   * can compare exact sequences.
   */
  private ExplorerListener listener = new ExplorerListener() {
    public void onStart(ExplorerEvent event) {
      events.add("start " + event.getType() + " " + event.isSuccess());
    }

    public void onComplete(ExplorerEvent event) {
      events.add("complete " + event.getType() + " " + event.isSuccess());
    }
  };

  private FTPRemoteTFileSystem explorer;
  /**
   * Same settings with a wrong password, so every call meets a refused login.
   */
  private FTPRemoteTFileSystem badLogin;

  @Before
  public void setUp() throws Exception {
    explorer = explorer("explorer");
    badLogin = explorer("wrong");
  }

  // settings: more keys and values of the "dynamic" mappings
  private FTPRemoteTFileSystem explorer(String password, String... settings) throws Exception {
    HashMap mappings = new HashMap();
    mappings.put(FTPUploadTransfer.HOST_KEY, "127.0.0.1");
    mappings.put(FTPUploadTransfer.PORT_KEY, "2121");
    mappings.put(FTPUploadTransfer.USER_KEY, "explorer");
    mappings.put(FTPUploadTransfer.PASSWORD_KEY, password);
    // Settings must come in key and value pairs; an odd count reads past the end of the array.
    for (int i = 0; i < settings.length; i += 2) {
      mappings.put(settings[i], settings[i + 1]);
    }
    FTPRemoteTFileSystem fs = new FTPRemoteTFileSystem();
    fs.setFieldMappings("dynamic", mappings);
    fs.configure();
    fs.addListener(listener);
    return fs;
  }

  // a new folder of the served home, for one test alone
  private Path folder(String name) throws Exception {
    Path dir = HOME.resolve(name);
    // A folder left over from an earlier run is removed deepest first. Reverse walk order puts
    // children before their parents, and a directory deletes only when it is empty.
    if (Files.exists(dir)) {
      Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    return Files.createDirectories(dir);
  }

  private static TFile entry(String path, int type) {
    return new RemoteFileEntry(path, path, -1, -1, type, new boolean[3][3]);
  }

  /**
   * Returns null when no entry has the name, so a later getter call fails the test.
   */
  private static TFile find(List files, String name) {
    for (Iterator it = files.iterator(); it.hasNext();) {
      TFile file = (TFile) it.next();
      if (file.getName().equals(name)) {
        return file;
      }
    }
    return null;
  }

  @Test
  public void listsAFolder() throws Exception {
    Path dir = folder("list");
    Files.write(dir.resolve("f.txt"), "hello".getBytes());
    Files.setPosixFilePermissions(dir.resolve("f.txt"), PosixFilePermissions.fromString("rw-r-----"));
    Files.createDirectory(dir.resolve("sub"));
    Files.createSymbolicLink(dir.resolve("link"), Paths.get("sub"));

    List files = explorer.listFiles2(entry("/list", 1));
    // Three entries are expected, so the listing must leave out . and .., and the link to sub must
    // come back typed as a directory.
    assertEquals(3, files.size());
    TFile file = find(files, "f.txt");
    assertEquals("/list/f.txt", file.getPath());
    assertEquals(0, file.getType());
    assertEquals(5, file.getSize());
    assertTrue(file.getLastModified() > 0);
    // rw-r----- read row by row: the user can read and write, the group can only read, and the
    // world has nothing.
    boolean[][] grid = { { true, true, false }, { true, false, false }, { false, false, false } };
    assertTrue(Arrays.deepEquals(grid, file.getPermissions()));
    assertEquals(1, find(files, "sub").getType());
    assertEquals(1, find(files, "link").getType());
    assertEquals(Arrays.asList("start 1 true", "complete 2 true"), events);

    // Listing the root must join names without doubling the slash.
    assertEquals("/list", find(explorer.listFilesStrict(entry("/", 1)), "list").getPath());
  }

  @Test
  public void listingFailures() throws Exception {
    // A missing directory gives an empty list from both calls and one failed CHANGE_DIR_FAILED
    // completion each, with no start event.
    assertTrue(explorer.listFiles2(entry("/missing", 1)).isEmpty());
    assertTrue(explorer.listFilesStrict(entry("/missing", 1)).isEmpty());
    assertEquals(Arrays.asList("complete 3 false", "complete 3 false"), events);

    events.clear();
    // With a refused login, listFiles2 still returns an empty list but reports a failed
    // LIST_FINISHED, while listFilesStrict throws instead.
    assertTrue(badLogin.listFiles2(entry("/", 1)).isEmpty());
    assertEquals(Arrays.asList("complete 2 false"), events);
    try {
      badLogin.listFilesStrict(entry("/", 1));
      fail();
    } catch (TransferException expected) {
      // The message is the server's reply, which begins with its numeric code.
      assertTrue(expected.getMessage().startsWith("530"));
    }
  }

  @Test
  public void currentDirectory() throws Exception {
    assertEquals("/", explorer.getCurrentFile().getPath());
    // With a root directory set, the current entry is that root rather than the server home.
    assertEquals("/cwd", explorer("explorer", FTPUploadTransfer.ROOT_DIRECTORY_KEY, "/cwd").getCurrentFile().getPath());
  }

  @Test
  public void parentEntry() throws Exception {
    FTPRemoteTFileSystem rooted = explorer("explorer", FTPUploadTransfer.ROOT_DIRECTORY_KEY, "/r");
    // /a/b/c has parent /a/b named b, and /a has parent / with an empty name.
    TFile parent = rooted.getParentFile(entry("/a/b/c", 1));
    assertEquals("/a/b", parent.getPath());
    assertEquals("b", parent.getName());
    parent = rooted.getParentFile(entry("/a", 1));
    assertEquals("/", parent.getPath());
    assertEquals("", parent.getName());
    // Both the server root and the configured root /r give a parent whose path is null.
    assertNull(rooted.getParentFile(entry("/", 1)).getPath());
    assertNull(rooted.getParentFile(entry("/r", 1)).getPath());
    // A path with no slash comes back unchanged as its own parent, with an empty name.
    parent = rooted.getParentFile(entry("abc", 1));
    assertEquals("abc", parent.getPath());
    assertEquals("", parent.getName());
  }

  @Test
  public void makesADirectory() throws Exception {
    Path dir = folder("mkdir");
    assertTrue(explorer.makeDirectory2(entry("/mkdir/new", 1)));
    assertTrue(Files.isDirectory(dir.resolve("new")));
    // Creating a directory that already exists returns false.
    assertFalse(explorer.makeDirectory2(entry("/mkdir/new", 1)));
  }

  @Test
  public void renames() throws Exception {
    Path dir = folder("rename");
    Files.write(dir.resolve("a"), "a".getBytes());
    assertTrue(explorer.rename2(entry("/rename/a", 0), entry("/rename/b", 0)));
    assertFalse(Files.exists(dir.resolve("a")));
    assertTrue(Files.exists(dir.resolve("b")));
    // Renaming a source that no longer exists returns false.
    assertFalse(explorer.rename2(entry("/rename/a", 0), entry("/rename/c", 0)));
  }

  @Test
  public void deletes() throws Exception {
    Path dir = folder("delete");
    Files.write(dir.resolve("f"), "f".getBytes());
    Files.createDirectories(dir.resolve("empty"));
    Files.createDirectories(dir.resolve("full/inner"));
    Files.write(dir.resolve("full/g"), "g".getBytes());
    Files.write(dir.resolve("full/inner/h"), "h".getBytes());
    // a link to a folder outside the tree is removed, not followed
    Path kept = Files.write(folder("kept").resolve("k"), "k".getBytes());
    Files.createSymbolicLink(dir.resolve("full/link"), Paths.get("../../kept"));
    Files.createDirectories(dir.resolve("a/rel"));

    assertTrue(explorer.deleteFile2(entry("/delete/f", 0), false));
    assertTrue(explorer.deleteFile2(entry("/delete/empty", 1), false));
    // Without recursion a non-empty directory is refused and its contents stay.
    assertFalse(explorer.deleteFile2(entry("/delete/full", 1), false));
    assertTrue(Files.exists(dir.resolve("full/inner/h")));
    assertTrue(explorer.deleteFile2(entry("/delete/full", 1), true));
    // After the recursive delete only a is left, and the file behind the link is still there.
    assertEquals(Arrays.asList("a"), Arrays.asList(dir.toFile().list()));
    assertTrue(Files.exists(kept));

    // relative mode: CWD /delete/a, then RMD rel
    FTPRemoteTFileSystem relative = explorer("explorer", FTPUploadTransfer.PATH_MODE_KEY, "RELATIVE",
        FTPUploadTransfer.ROOT_DIRECTORY_KEY, "/delete");
    assertTrue(relative.deleteFile2(entry("a/rel", 1), false));
    assertFalse(Files.exists(dir.resolve("a/rel")));
    events.clear();
    // In relative mode, a delete under a missing folder fails at the directory change and reports
    // CHANGE_DIR_FAILED.
    assertFalse(relative.deleteFile2(entry("/delete/none/x", 1), false));
    assertEquals(Arrays.asList("complete 3 false"), events);
  }

  @Test
  public void setsPermissions() throws Exception {
    Path file = Files.write(folder("chmod").resolve("f"), "f".getBytes());
    // The digits of the Integer are read as an octal mode: 755 gives rwxr-xr-x and 600 gives
    // rw-------.
    assertTrue(explorer.setPermissions(entry("/chmod/f", 0), Integer.valueOf(755)));
    assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    assertTrue(explorer.setPermissions(entry("/chmod/f", 0), Integer.valueOf(600)));
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

    // no connection is tried for a non-Integer permission
    assertFalse(badLogin.setPermissions(entry("/chmod/f", 0), "755"));
    assertTrue(events.isEmpty());
    // An Integer mode does attempt the connection, and the refused login reports
    // PERMISSION_FAILED.
    assertFalse(badLogin.setPermissions(entry("/chmod/f", 0), Integer.valueOf(755)));
    assertEquals(Arrays.asList("complete 8 false"), events);
  }

  @Test
  public void sendsSiteCommands() throws Exception {
    explorer.setCustomCommand("FOO");
    // Both calls return the server's reply as a String, and the test expects both to reach the
    // server as SITE commands.
    assertTrue(((String) explorer.sendCustomCommand(entry("/", 1))).startsWith("500 'SITE FOO'"));
    explorer.setExtCommand("BAR");
    assertTrue(((String) explorer.sendExtCommand(entry("/", 1))).startsWith("500 'SITE BAR'"));

    // With a refused login both return null and report QUOTE_FAILED and EXT_COMMAND_FAILED, in
    // call order.
    assertNull(badLogin.sendCustomCommand(entry("/", 1)));
    assertNull(badLogin.sendExtCommand(entry("/", 1)));
    assertEquals(Arrays.asList("complete 9 false", "complete 10 false"), events);
  }

  @Test
  public void refreshes() throws Exception {
    // refresh succeeds only when the new login does.
    assertTrue(explorer.refresh());
    assertFalse(badLogin.refresh());
  }

  @Test
  public void callsEachListenerOnce() throws Exception {
    // setUp already added this listener, so the second add must not double the events, and one
    // removal stops them all.
    explorer.addListener(listener);
    explorer.listFiles2(entry("/missing", 1));
    assertEquals(1, events.size());
    explorer.removeListener(listener);
    explorer.listFiles2(entry("/missing", 1));
    assertEquals(1, events.size());
  }

  @Test
  public void allowsAllCodesBut3And9() {
    // Codes 3 and 9 are expected to be refused, and 0 and 4 accepted.
    assertFalse(explorer.isAllowedCode(3));
    assertFalse(explorer.isAllowedCode(9));
    assertTrue(explorer.isAllowedCode(0));
    assertTrue(explorer.isAllowedCode(4));
  }
}
