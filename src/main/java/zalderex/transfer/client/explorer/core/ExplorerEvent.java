/*
 * One notification from a file system to its listeners: a type code taken from the constants,
 * whether the step succeeded, and an optional message. The tests show a good listing sending
 * LIST_STARTED to onStart and then LIST_FINISHED to onComplete, while a failed operation sends
 * only a completion with its FAILED code and success false.
 */
package zalderex.transfer.client.explorer.core;

import java.util.EventObject;

public class ExplorerEvent extends EventObject {
  public static final int LIST_STARTED = 1;
  public static final int LIST_FINISHED = 2;
  public static final int CHANGE_DIR_FAILED = 3;
  public static final int CURRENT_DIR_FAILED = 4;
  public static final int MKDIR_FAILED = 5;
  public static final int RENAME_FAILED = 6;
  public static final int DELETE_FAILED = 7;
  public static final int PERMISSION_FAILED = 8;
  public static final int QUOTE_FAILED = 9;
  public static final int EXT_COMMAND_FAILED = 10;

  private int type;
  private boolean success;
  /**
   * May be null; the example's printer checks for that before trimming it.
   */
  private String message;

  public ExplorerEvent(Object source, int type, boolean success, String message) {
    super(source);
    this.type = type;
    this.success = success;
    this.message = message;
  }

  public int getType() {
    return type;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }
}
