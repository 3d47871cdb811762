/*
 * Operations the explorer runs on one file system, each taking TFile entries as its targets.
 * Registered listeners receive an ExplorerEvent for each reported outcome. The boolean methods
 * report success through their return value, and listFilesStrict is the only method that declares
 * a checked exception, so its callers must handle failures themselves.
 */
package zalderex.transfer.client.explorer.core;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * The file system that the explorer works on.
 */
public interface TFileSystem {

  public Map getProperties();

  public void addListener(ExplorerListener listener);

  public void removeListener(ExplorerListener listener);

  public boolean isAllowedCode(int code);

  public List getRoots();

  public List listFiles2(TFile tFile);

  /**
   * The FTP tests expect this to throw on a refused login, where listFiles2 returns an empty list
   * instead.
   */
  public List listFilesStrict(TFile tFile) throws Exception;

  public TFile getCurrentFile();

  public String getFileDescription(TFile tFile);

  public String getLinkTarget(TFile tFile);

  public Icon getIcon(TFile tFile);

  public TFile getParentFile(TFile tFile);

  public boolean makeDirectory2(TFile tFile);

  public boolean rename2(TFile tFile, TFile target);

  public boolean copyTo(TFile tFile, TFile target);

  public boolean deleteFile2(TFile tFile, boolean recursive);

  /**
   * Typed as Object; the FTP tests pass an Integer such as 755, and a String makes the call return
   * false.
   */
  public boolean setPermissions(TFile tFile, Object permissions);

  public Object sendCustomCommand(TFile tFile);

  public Object sendExtCommand(TFile tFile);

  public boolean refresh();
}
