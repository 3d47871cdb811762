/*
 * Checked exception for transfer failures, with an optional cause; a refused FTP login carries the
 * server's reply text as its message.
 */
package zalderex.transfer.client.core;

public class TransferException extends Exception {

  public TransferException(String message) {
    super(message);
  }

  public TransferException(String message, Throwable cause) {
    super(message, cause);
  }
}
