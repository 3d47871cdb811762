/*
 * Holds named maps of string settings and one commons-net FTPClient, and manages that client's
 * connection. configure() must run first, because every connection method uses the client it
 * creates. openConnection then logs in with a settings map, closeConnection ends the session, and
 * refreshSession runs both in turn. getFullPath resolves paths against the rootDirectory of the
 * "dynamic" map.
 */
package zalderex.transfer.client.ftp;

import java.io.IOException;
import java.util.HashMap;

import zalderex.transfer.client.core.TransferException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP base class: named groups of settings (the field mappings), the client and its
 * connection.
 */
public class FTPUploadTransfer {
  private static final Log LOG = LogFactory.getLog(FTPUploadTransfer.class);

  public static final String HOST_KEY = "host";
  public static final String PORT_KEY = "port";
  public static final String USER_KEY = "user";
  public static final String PASSWORD_KEY = "password";
  public static final String ROOT_DIRECTORY_KEY = "rootDirectory";
  public static final String PATH_MODE_KEY = "pathMode";

  // the class of the client that configure() creates
  public static final String CLIENT_CLASS_NAME = "org.apache.commons.net.ftp.FTPClient";

  /**
   * Maps a group name such as "dynamic" to its HashMap of settings; a name that was never set
   * reads as null.
   */
  private HashMap fieldMappings = null;
  private FTPClient ftpClient = null;

  public FTPUploadTransfer() {
    fieldMappings = new HashMap();
  }

  public HashMap getFieldMappings(String name) {
    return (HashMap) fieldMappings.get(name);
  }

  public void setFieldMappings(String name, HashMap mappings) {
    fieldMappings.put(name, mappings);
  }

  public void configure() throws TransferException {
    ftpClient = new FTPClient();
  }

  public FTPClient getFtpClient() {
    return ftpClient;
  }

  /**
   * Connects and logs in with the host, port (21 when absent), user and password of the mappings,
   * in passive mode. A client that is already connected is used as it is.
   */
  public void openConnection(HashMap mappings) throws TransferException {
    if (ftpClient.isConnected()) {
      return;
    }
    // A port that is not a number throws NumberFormatException, which is neither caught here nor
    // wrapped as TransferException.
    String port = (String) mappings.get(PORT_KEY);
    try {
      ftpClient.connect((String) mappings.get(HOST_KEY), port == null ? 21 : Integer.parseInt(port));
      // Login is tried only after a positive reply to the connect. The reply text is read before
      // disconnecting, so the exception carries the server's own message.
      if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
          || !ftpClient.login((String) mappings.get(USER_KEY), (String) mappings.get(PASSWORD_KEY))) {
        String reply = ftpClient.getReplyString();
        ftpClient.disconnect();
        throw new TransferException(reply);
      }
      // Passive mode is set only after a successful login and applies to later data connections.
      ftpClient.enterLocalPassiveMode();
    } catch (IOException ex) {
      throw new TransferException(ex.getMessage(), ex);
    }
  }

  public void closeConnection(HashMap mappings) {
    if (ftpClient.isConnected()) {
      // Logout and disconnect each have their own try block, so a failed logout still disconnects;
      // either error is only logged.
      try {
        ftpClient.logout();
      } catch (IOException ex) {
        LOG.error(ex);
      }
      try {
        ftpClient.disconnect();
      } catch (IOException ex) {
        LOG.error(ex);
      }
    }
  }

  /**
   * Drops the current connection and, when reconnect is true, logs in again. Returns whether a
   * session is open afterwards.
   */
  public boolean refreshSession(HashMap mappings, boolean reconnect) {
    boolean open = false;
    closeConnection(mappings);
    if (reconnect) {
      try {
        openConnection(mappings);
        open = true;
      } catch (Exception ex) {
        LOG.error(ex);
      }
    }
    return open;
  }

  /**
   * An absolute path stays as it is; a relative one is joined under the root directory of the
   * "dynamic" mappings when one is set.
   */
  public String getFullPath(String path) {
    // The "dynamic" map must already be set, because get is called on the lookup result directly.
    // For example, root /r or /r/ with path a both give /r/a.
    String root = (String) getFieldMappings("dynamic").get(ROOT_DIRECTORY_KEY);
    if (path.startsWith("/") || root == null || root.length() == 0) {
      return path;
    }
    return root.endsWith("/") ? root + path : root + "/" + path;
  }

  public void logCommands(String[] lines, boolean replies) {
    for (int i = 0; i < lines.length; i++) {
      LOG.info((replies ? "< " : "> ") + lines[i]);
    }
  }
}
