/*
 * Presents a remote FTP server as a browsable file system by extending the FTP upload transfer
 * with listing, creating, renaming, deleting, chmod and raw SITE commands. Each public operation
 * opens a connection with the "dynamic" field mappings, logs the FTP command text before sending
 * it and the server replies after, then closes the connection in a finally block, so no session is
 * kept between calls. Outcomes are reported to registered ExplorerListener objects through
 * fireEvent. Failures are mostly caught, logged and turned into events with a false result.
 * configure() must run first, because it supplies the root directory and the relative-path mode
 * that later calls read.
 */
package zalderex.transfer.client.explorer.ftp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import zalderex.transfer.client.core.TransferException;
import zalderex.transfer.client.explorer.core.ExplorerEvent;
import zalderex.transfer.client.explorer.core.ExplorerListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;
import zalderex.transfer.client.ftp.FTPUploadTransfer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPFile;

public class FTPRemoteTFileSystem extends FTPUploadTransfer implements TFileSystem {
  private static final Log LOG = LogFactory.getLog(FTPRemoteTFileSystem.class);

  /**
   * Holds the absolute directory last reached by a successful listing CWD or a fetchCurrentFile
   * call; it stays null until one of them succeeds.
   */
  private String currentDirectory = null;
  /**
   * Configured root from the "dynamic" mappings. It acts as a stopping point in getParentFile and
   * can replace the PWD result in fetchCurrentFile.
   */
  private String rootDirectory = null;
  private HashMap properties = null;
  private List listeners = null;
  /**
   * When true, a non-recursive directory delete changes into the parent first and sends RMD with
   * only the last path segment.
   */
  private boolean relativePaths = false;

  /**
   * Argument sent through SITE by sendCustomCommand. setCustomCommand can replace this starting
   * value.
   */
  private String customCommand = "custom";
  private String extCommand = "ext";

  public FTPRemoteTFileSystem() {
    super();
    listeners = new ArrayList();
    properties = new HashMap();
  }

  /**
   * The superclass is configured first so that getFieldMappings can return the "dynamic" mappings
   * read here. Without mappings, rootDirectory stays null and relativePaths stays false.
   */
  public void configure() throws TransferException {
    super.configure();
    HashMap fieldMappings = getFieldMappings("dynamic");
    if (fieldMappings != null) {
      rootDirectory = (String) fieldMappings.get(ROOT_DIRECTORY_KEY);
      String pathMode = (String) fieldMappings.get(PATH_MODE_KEY);
      // Only the value "relative" turns on relative paths, in any letter case. Any other value, or
      // no value, leaves the flag unchanged.
      if (pathMode != null && pathMode.equalsIgnoreCase("relative")) {
        relativePaths = true;
      }
    }
  }

  /**
   * Returns the field itself rather than a copy, so any changes a caller makes are visible to this
   * object.
   */
  public Map getProperties() {
    return properties;
  }

  /**
   * contains() uses equals, so a listener equal to one already registered is ignored and will not
   * be notified twice.
   */
  public void addListener(ExplorerListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ExplorerListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  /**
   * complete true calls onComplete on every listener, false calls onStart.
   */
  private void fireEvent(ExplorerEvent event, boolean complete) {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ExplorerListener listener = (ExplorerListener) it.next();
      if (complete) {
        listener.onComplete(event);
      } else {
        listener.onStart(event);
      }
    }
  }

  /**
   * Returns false only for codes 3 and 9, and true for every other code.
   */
  public boolean isAllowedCode(int code) {
    boolean result = true;
    if (code == 3) {
      result = false;
    } else if (code == 9) {
      result = false;
    }
    return result;
  }

  /**
   * No roots are offered, so callers receive null instead of a list.
   */
  public List getRoots() {
    return null;
  }

  /**
   * Non-strict listing: a failure produces whatever entries were gathered before it, often an
   * empty list, and never an exception. deleteRecursively relies on this method.
   */
  public List listFiles2(TFile tFile) {
    List files = new ArrayList();
    try {
      files = listDirectory(tFile, false);
    } catch (Exception ignore) {
    }
    return files;
  }

  /**
   * Strict listing: an exception raised while listing reaches the caller after the failure event
   * has fired. A refused CWD still only returns an empty list.
   */
  public List listFilesStrict(TFile tFile) throws Exception {
    return listDirectory(tFile, true);
  }

  protected List listDirectory(TFile tFile, boolean strict) throws Exception {
    ArrayList files = new ArrayList();
    if (tFile != null) {
      String directory = tFile.getPath();
      if (directory != null) {
        try {
          // The connection is opened for this call and closed in the finally block below, whether
          // the listing succeeds or fails.
          openConnection(getFieldMappings("dynamic"));

          // change dir
          String toDirectory = getFullPath(directory);

          // The command text is logged before it is sent, with false marking it as outgoing. The
          // reply strings that follow are logged with true.
          String[] commands = new String[] { "CWD " + toDirectory };
          logCommands(commands, false);

          boolean OK = getFtpClient().changeWorkingDirectory(toDirectory);
          LOG.debug(getFtpClient().getReplyString());
          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);

          if (OK) { // change dir successful, do list

            // currentDirectory is updated only after the server accepts the CWD, so a refused
            // change keeps the previous value.
            currentDirectory = toDirectory;
            // LIST_STARTED is the only event sent through onStart. Every other event in this class
            // is delivered through onComplete.
            fireEvent(new ExplorerEvent(this, ExplorerEvent.LIST_STARTED, true, toDirectory), false);

            commands = new String[] { "LIST" };
            logCommands(commands, false);

            FTPFile[] entries = getFtpClient().listFiles();
            replies = getFtpClient().getReplyStrings();
            logCommands(replies, true);

            if (entries != null && entries.length > 0) {
              for (int i = 0; i < entries.length; i++) {
                FTPFile t = entries[i];
                String name = t.getName();
                int type = 0; // 0 file, 1 directory
                // Symbolic links are typed as directories so they can be browsed. The "." and ".."
                // entries are dropped only when they show up as a directory or a link.
                if (t.isDirectory() || t.isSymbolicLink()) {
                  type = 1;
                  if (name.equals(".") || name.equals("..")) {
                    continue;
                  }
                } else if (t.isFile()) {
                  type = 0;
                }
                String absolutepath = null;
                // Adds a separator only when one is missing. For example, "/pub" with "a.txt"
                // gives "/pub/a.txt", and "/" with "a.txt" gives "/a.txt".
                if (!toDirectory.endsWith("/")) {
                  absolutepath = toDirectory + "/" + name;
                } else {
                  absolutepath = toDirectory + name;
                }
                // -1 means the listing gave no timestamp for this entry.
                long lastModified = -1;
                Calendar timestamp = t.getTimestamp();
                if (timestamp != null) {
                  lastModified = timestamp.getTimeInMillis();
                }
                // An entry that is not a directory, a link or a regular file keeps type 0 and is
                // treated like a file.
                RemoteFileEntry entry = new RemoteFileEntry(absolutepath, name, lastModified, t.getSize(), type, getPermissionGrid(t));
                entry.setLink(t.isSymbolicLink());
                files.add(entry);
              }
            }
            fireEvent(new ExplorerEvent(this, ExplorerEvent.LIST_FINISHED, true, toDirectory), true);
          } else {
            // A refused CWD sends no LIST and fires CHANGE_DIR_FAILED. The caller gets an empty
            // list without an exception, even in strict mode.
            String text = "Cannot change directory to " + toDirectory;
            LOG.error(text);
            fireEvent(new ExplorerEvent(this, ExplorerEvent.CHANGE_DIR_FAILED, false, text), true);
          }
        } catch (Exception ex) {
          // An exception fires LIST_FINISHED with a false success flag. Only strict mode passes
          // the exception on to the caller.
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.LIST_FINISHED, false, ex.getMessage()), true);
          // re-throw
          if (strict) {
            throw ex;
          }
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return files;
  }

  /**
   * Each call asks the server again through a full connection, PWD and close cycle. No cached
   * value is returned.
   */
  public TFile getCurrentFile() {
    return fetchCurrentFile();
  }

  public TFile fetchCurrentFile() {
    RemoteFileEntry file = null;
    try {
      openConnection(getFieldMappings("dynamic"));

      String[] commands = new String[] { "PWD" };
      logCommands(commands, false);

      // The directory reported by the server is stored first and may be replaced below.
      currentDirectory = getFtpClient().printWorkingDirectory();
      // prefer the configured root directory for this client class
      if (rootDirectory != null && rootDirectory.length() > 0) {

        String className = getFtpClient().getClass().getName();
        // The configured root replaces the PWD answer only when the FTP client's runtime class
        // name matches CLIENT_CLASS_NAME, ignoring case.
        if (className.equalsIgnoreCase(CLIENT_CLASS_NAME)) {
          if (!rootDirectory.equals(currentDirectory)) {
            currentDirectory = rootDirectory;
          }
        }
      }

      String[] replies = getFtpClient().getReplyStrings();
      logCommands(replies, true);

      // The directory is returned with type 1, size and date set to -1, and an all-false
      // permission grid. On failure the method returns null.
      file = new RemoteFileEntry(currentDirectory, currentDirectory, -1, -1, 1, getPermissionGrid(null));
    } catch (Exception ex) {
      LOG.error(ex);
      fireEvent(new ExplorerEvent(this, ExplorerEvent.CURRENT_DIR_FAILED, false, ex.getMessage()), true);
    } finally {
      closeConnection(getFieldMappings("dynamic"));
    }
    return file;
  }

  public String getFileDescription(TFile tFile) {
    // not implemented
    return null;
  }

  public String getLinkTarget(TFile tFile) {
    // not implemented
    return null;
  }

  public Icon getIcon(TFile tFile) {
    // not implemented
    return null;
  }

  /**
   * tFile must not be null. For example, "/a/b/c" gives path "/a/b" with name "b", and "/a" gives
   * "/" with an empty name. A path without a slash comes back unchanged with an empty name.
   */
  public TFile getParentFile(TFile tFile) {
    RemoteFileEntry parent = null;
    String path = tFile.getPath();
    if (path != null) {
      String name = "";
      // At "/" or the configured root there is no parent to step to. The method still returns an
      // entry, but its path is null.
      if (!path.equals("/") && !path.equals(rootDirectory)) {
        int index = path.lastIndexOf("/");
        if (index >= 0) {
          path = path.substring(0, index);
          index = path.lastIndexOf("/");
          if (index >= 0) {
            name = path.substring(index + 1, path.length());
          }
          // Stripping the last segment of a top-level path such as "/a" leaves "", which becomes
          // "/".
          if (path.equals("")) {
            path = "/";
          }
        }
      } else {
        path = null;
      }
      parent = new RemoteFileEntry(path, name, -1, -1, 1, getPermissionGrid(null));
    }
    return parent;
  }

  /**
   * Sends MKD for the full path. It returns the client's success result, or false if tFile or its
   * path is null or an exception was raised.
   */
  public boolean makeDirectory2(TFile tFile) {
    boolean OK = false;
    if (tFile != null) {
      String directory = tFile.getPath();
      if (directory != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String toDirectory = getFullPath(directory);

          String[] commands = new String[] { "MKD " + toDirectory };
          logCommands(commands, false);

          OK = getFtpClient().makeDirectory(toDirectory);
          LOG.debug(getFtpClient().getReplyString());
          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);
        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.MKDIR_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return OK;
  }

  public boolean rename2(TFile tFile, TFile target) {
    boolean OK = false;
    if (tFile != null && target != null) {
      String pathFrom = tFile.getPath();
      String pathTo = target.getPath();
      if (pathFrom != null && pathTo != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String fullpathFrom = getFullPath(pathFrom);
          String fullpathTo = getFullPath(pathTo);

          // The rename is logged as a single line, while the client carries out the RNFR and RNTO
          // exchange itself.
          String[] commands = new String[] { "RNFR " + fullpathFrom + " RNTO " + fullpathTo };
          logCommands(commands, false);

          OK = getFtpClient().rename(fullpathFrom, fullpathTo);
          LOG.debug(getFtpClient().getReplyString());
          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);
        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.RENAME_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return OK;
  }

  public boolean copyTo(TFile tFile, TFile target) {
    // not supported
    return false;
  }

  public boolean deleteFile2(TFile tFile, boolean recursive) {
    boolean OK = false;
    if (tFile != null) {
      String path = tFile.getPath();
      if (path != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String fullpath = getFullPath(path);

          // Type 0 and a symbolic link are sent as DELE, which removes the link and not its
          // target, and type 1 as RMD. Any other type sends nothing and returns false, but the
          // last reply is still logged.
          if (tFile.getType() == 0 || isLink(tFile)) {
            String[] commands = new String[] { "DELE " + fullpath };
            logCommands(commands, false);

            OK = getFtpClient().deleteFile(fullpath);
          } else if (tFile.getType() == 1) {
            // The recursive branch returns right away, so the reply logging below is skipped. The
            // finally block still closes this call's connection.
            if (recursive) {
              OK = deleteRecursively(tFile);
              return OK;
            } else {
              if (relativePaths) {
                // change to the parent directory and remove the directory by its name
                TFile parent = getParentFile(tFile);
                if (parent != null) {
                  String parentPath = parent.getPath();
                  parentPath = getFullPath(parentPath);
                  String[] commands = new String[] { "CWD " + parentPath };
                  logCommands(commands, false);

                  boolean cdOK = getFtpClient().changeWorkingDirectory(parentPath);
                  LOG.debug(getFtpClient().getReplyString());
                  String[] replies = getFtpClient().getReplyStrings();
                  logCommands(replies, true);

                  if (cdOK) {
                    // After a successful CWD, for example, "/pub/old" is reduced to "old" so that
                    // RMD names the directory relative to the parent.
                    int sepIndex = fullpath.lastIndexOf("/");
                    if (sepIndex >= 0) {
                      fullpath = fullpath.substring(sepIndex + 1, fullpath.length());
                    }
                  } else {
                    // If the parent cannot be entered, an event is fired and RMD still goes out
                    // with the full path.
                    String message = "Cannot change directory to " + parentPath;
                    LOG.error(message);
                    fireEvent(new ExplorerEvent(this, ExplorerEvent.CHANGE_DIR_FAILED, false, message), true);
                  }
                }
              }
              String[] commands = new String[] { "RMD " + fullpath };
              logCommands(commands, false);

              OK = getFtpClient().removeDirectory(fullpath);

            }
          }
          // This runs after DELE or non-recursive RMD, and also when no command was sent because
          // the type was neither 0 nor 1.
          LOG.debug(getFtpClient().getReplyString());
          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);

        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.DELETE_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return OK;
  }

  /**
   * Does nothing and returns false unless permissions is an Integer. The integer is written in
   * decimal, so Integer 755 gives "chmod 755 /path".
   */
  public boolean setPermissions(TFile tFile, Object permissions) {
    boolean OK = false;
    if (tFile != null && permissions != null && permissions instanceof Integer) {
      int mode = ((Integer) permissions).intValue();
      String path = tFile.getPath();
      if (path != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String fullpath = getFullPath(path);

          // The text is sent as the argument of SITE. The logged form adds a "SITE QUOTE" prefix.
          String command = "chmod " + mode + " " + fullpath;
          LOG.debug(command);
          String[] commands = new String[] { "SITE QUOTE " + command };
          logCommands(commands, false);

          OK = getFtpClient().sendSiteCommand(command);
          LOG.debug(getFtpClient().getReplyString());
          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);
        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.PERMISSION_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return OK;
  }

  /**
   * The path is only checked for null and is not part of the command. The last reply string is
   * returned whatever the server's code was, or null on failure.
   */
  public Object sendCustomCommand(TFile tFile) {
    String reply = null;
    if (tFile != null) {
      String path = tFile.getPath();
      if (path != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String[] commands = new String[] { "SITE QUOTE " + customCommand };
          logCommands(commands, false);

          // The success flag is ignored here, so a refused command still returns its reply text.
          getFtpClient().sendSiteCommand(customCommand);
          reply = getFtpClient().getReplyString();
          LOG.debug(reply);

          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);
        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.QUOTE_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return reply;
  }

  /**
   * Works the same way as sendCustomCommand but sends extCommand, and it reports
   * EXT_COMMAND_FAILED on error.
   */
  public Object sendExtCommand(TFile tFile) {
    String reply = null;
    if (tFile != null) {
      String path = tFile.getPath();
      if (path != null) {
        try {
          openConnection(getFieldMappings("dynamic"));

          String[] commands = new String[] { "SITE QUOTE " + extCommand };
          logCommands(commands, false);

          getFtpClient().sendSiteCommand(extCommand);
          reply = getFtpClient().getReplyString();
          LOG.debug(reply);

          String[] replies = getFtpClient().getReplyStrings();
          logCommands(replies, true);
        } catch (Exception ex) {
          LOG.error(ex);
          fireEvent(new ExplorerEvent(this, ExplorerEvent.EXT_COMMAND_FAILED, false, ex.getMessage()), true);
        } finally {
          closeConnection(getFieldMappings("dynamic"));
        }
      }
    }
    return reply;

  }

  /**
   * The new value applies to the next sendCustomCommand call, because the command is read each
   * time.
   */
  public void setCustomCommand(String customCommand) {
    this.customCommand = customCommand;
  }

  public void setExtCommand(String extCommand) {
    this.extCommand = extCommand;
  }

  /**
   * Returns what refreshSession returns: whether a session is open again.
   */
  public boolean refresh() {
    return refreshSession(getFieldMappings("dynamic"), true);
  }

  /**
   * Rows are user, group and world, and columns are read, write and execute. A null file gives an
   * all-false 3x3 grid, as used for entries that are not from a listing.
   */
  private boolean[][] getPermissionGrid(FTPFile file) {
    boolean[][] permissions = new boolean[3][3];

    if (file != null) {
      permissions[0][0] = file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
      permissions[0][1] = file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
      permissions[0][2] = file.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION);

      permissions[1][0] = file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION);
      permissions[1][1] = file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION);
      permissions[1][2] = file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION);

      permissions[2][0] = file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION);
      permissions[2][1] = file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION);
      permissions[2][2] = file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION);
    }
    return permissions;
  }

  /**
   * Only entries built from a listing carry the link flag. Any other TFile counts as not a link.
   */
  private boolean isLink(TFile tFile) {
    return tFile instanceof RemoteFileEntry && ((RemoteFileEntry) tFile).isLink();
  }

  /**
   * Children are removed depth first, and each listing and delete opens its own connection. Links
   * are deleted as files, so their targets are never entered. The result is only that of the final
   * RMD on the directory itself.
   */
  private boolean deleteRecursively(TFile tFile) {
    boolean deleted = false;
    if (tFile != null) {
      List files = listFiles2(tFile);
      if (files != null && files.size() > 0) {
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
          TFile entry = (TFile) iterator.next();
          // Links are checked before recursing because they are typed 1 and would otherwise be
          // descended into.
          if (entry.getType() == 1 && !isLink(entry)) {
            deleteRecursively(entry);
          } else if (entry.getType() == 0 || isLink(entry)) {
            deleteFile2(entry, false);
          }
        }
      }
      // The directory is removed without recursion once its children have been handled, which also
      // applies the relative-path RMD rule.
      deleted = deleteFile2(tFile, false);
    }
    return deleted;
  }

}
