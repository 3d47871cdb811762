/*
 * Callback pair through which a file system reports the start and the completion of explorer
 * operations.
 */
package zalderex.transfer.client.explorer.core;

public interface ExplorerListener {

  public void onStart(ExplorerEvent event);

  public void onComplete(ExplorerEvent event);
}
