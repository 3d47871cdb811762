/*
 * Read-only view of one file-system entry: path, name, size, timestamp, file-or-directory type and
 * a permission grid.
 */
package zalderex.transfer.client.explorer.core;

/**
 * One entry of a file system.
 */
public interface TFile {

  public String getPath();

  public String getName();

  public long getSize();

  /**
   * -1 when unknown.
   */
  public long getLastModified();

  /**
   * 0 file, 1 directory.
   */
  public int getType();

  /**
   * Rows are user, group and world; columns are read, write and execute.
   */
  public boolean[][] getPermissions();
}
