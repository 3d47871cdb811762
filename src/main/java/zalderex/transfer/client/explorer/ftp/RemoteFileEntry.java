/*
 * Value holder implementing TFile. The constructor sets every field once and the getters return
 * them unchanged; the only exception is the link flag, which starts as false and changes only
 * through setLink.
 */
package zalderex.transfer.client.explorer.ftp;

import zalderex.transfer.client.explorer.core.TFile;

/**
 * An entry of the remote file system.
 */
public class RemoteFileEntry implements TFile {
  private String path;
  private String name;
  private long lastModified;
  private long size;
  private int type;
  /**
   * The array is held by reference, so later changes to the caller's array show through
   * getPermissions.
   */
  private boolean[][] permissions;
  private boolean link = false;

  /**
   * The argument order is lastModified then size. The example and the tests pass -1 for both,
   * together with an all-false grid.
   */
  public RemoteFileEntry(String path, String name, long lastModified, long size, int type, boolean[][] permissions) {
    this.path = path;
    this.name = name;
    this.lastModified = lastModified;
    this.size = size;
    this.type = type;
    this.permissions = permissions;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public long getLastModified() {
    return lastModified;
  }

  public long getSize() {
    return size;
  }

  public int getType() {
    return type;
  }

  public boolean[][] getPermissions() {
    return permissions;
  }

  /**
   * True for a symbolic link, which a listing types as a directory.
   */
  public boolean isLink() {
    return link;
  }

  public void setLink(boolean link) {
    this.link = link;
  }
}
