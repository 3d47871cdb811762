/*
 * Command-line driver that fills the "dynamic" mappings of an FTPRemoteTFileSystem from key=value
 * arguments, attaches a listener that prints every event, and runs one job named by the first word
 * that is not a setting. Every job builds bare entries from its path arguments and prints the
 * result it gets back, whether a boolean, a reply or a listing. An unknown job or a wrong number
 * of words prints USAGE and exits with status 2.
 */
package zalderex.transfer.client.explorer.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.explorer.core.ExplorerEvent;
import zalderex.transfer.client.explorer.core.ExplorerListener;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.explorer.core.TFileSystem;

/**
 * Plays the explorer program: key=value settings of the "dynamic" mappings, then one job, e.g.
 * host=127.0.0.1 port=2121 user=explorer password=explorer ls /
 */
public class FTPExplorerExample {
  private static final String USAGE = "usage: key=value... pwd | ls DIR | parent PATH | mkdir DIR | mv FROM TO | rm FILE"
      + " | rmdir [-r] DIR | chmod MODE PATH | site WORDS... | ext WORDS... | refresh | allowed CODE";

  public static void main(String[] args) throws Exception {
    HashMap mappings = new HashMap();
    int i = 0;
    // Settings end at the first argument with no '=' or with '=' at index 0. Splitting at the
    // first '=' keeps any later ones in the value, so a=b=c gives key a and value b=c.
    for (; i < args.length && args[i].indexOf('=') > 0; i++) {
      int eq = args[i].indexOf('=');
      mappings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    FTPRemoteTFileSystem ftp = new FTPRemoteTFileSystem();
    ftp.setFieldMappings("dynamic", mappings);
    ftp.configure();
    ftp.addListener(new ExplorerListener() {
      public void onStart(ExplorerEvent event) {
        print("start", event);
      }

      public void onComplete(ExplorerEvent event) {
        print("complete", event);
      }
    });
    TFileSystem fs = ftp;
    String job = i < args.length ? args[i] : "";
    // n counts the words after the job; with no job at all it is -1, which no branch accepts.
    int n = args.length - i - 1;
    String arg = n > 0 ? args[i + 1] : null;
    if (job.equals("pwd") && n == 0) {
      TFile file = fs.getCurrentFile();
      System.out.println(file == null ? null : file.getPath());
    } else if (job.equals("ls") && n == 1) {
      List files = fs.listFiles2(entry(arg, 1));
      for (Iterator it = files.iterator(); it.hasNext();) {
        TFile file = (TFile) it.next();
        // Prints ls-style flags: d or -, then user, group and world in turn. For example, the grid
        // {{t,t,f},{t,f,f},{f,f,f}} prints -rw-r-----.
        StringBuffer line = new StringBuffer(file.getType() == 1 ? "d" : "-");
        for (int row = 0; row < 3; row++) {
          for (int col = 0; col < 3; col++) {
            line.append(file.getPermissions()[row][col] ? "rwx".charAt(col) : '-');
          }
        }
        String date = file.getLastModified() == -1 ? "-"
            : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.getLastModified()));
        System.out.println(line + " " + file.getSize() + " " + date + " " + file.getPath());
      }
    } else if (job.equals("parent") && n == 1) {
      TFile parent = fs.getParentFile(entry(arg, 1));
      System.out.println(parent.getPath() + " " + parent.getName());
    } else if (job.equals("mkdir") && n == 1) {
      System.out.println(fs.makeDirectory2(entry(arg, 1)));
    } else if (job.equals("mv") && n == 2) {
      System.out.println(fs.rename2(entry(arg, 0), entry(args[i + 2], 0)));
    } else if (job.equals("rm") && n == 1) {
      System.out.println(fs.deleteFile2(entry(arg, 0), false));
    } else if (job.equals("rmdir") && (n == 1 || n == 2 && arg.equals("-r"))) {
      System.out.println(fs.deleteFile2(entry(args[args.length - 1], 1), n == 2));
    } else if (job.equals("chmod") && n == 2) {
      // The mode's digits go in as a decimal Integer, such as 755; the tests expect 755 to give
      // rwxr-xr-x.
      System.out.println(fs.setPermissions(entry(args[i + 2], 0), Integer.valueOf(arg)));
    } else if ((job.equals("site") || job.equals("ext")) && n > 0) {
      // The words are joined with single spaces and stored on the FTP object first, because the
      // send calls take only a target entry.
      StringBuffer words = new StringBuffer(arg);
      for (int w = i + 2; w < args.length; w++) {
        words.append(" ").append(args[w]);
      }
      if (job.equals("site")) {
        ftp.setCustomCommand(words.toString());
        System.out.println(fs.sendCustomCommand(fs.getCurrentFile()));
      } else {
        ftp.setExtCommand(words.toString());
        System.out.println(fs.sendExtCommand(fs.getCurrentFile()));
      }
    } else if (job.equals("refresh") && n == 0) {
      System.out.println(fs.refresh());
    } else if (job.equals("allowed") && n == 1) {
      System.out.println(fs.isAllowedCode(Integer.parseInt(arg)));
    } else {
      System.err.println(USAGE);
      System.exit(2);
    }
  }

  /**
   * Builds an entry whose name equals its path, with -1 for date and size and every permission
   * false; only the path and the type (0 file, 1 directory) matter here.
   */
  private static TFile entry(String path, int type) {
    return new RemoteFileEntry(path, path, -1, -1, type, new boolean[3][3]);
  }

  private static void print(String phase, ExplorerEvent event) {
    String message = event.getMessage() == null ? "" : event.getMessage().trim();
    System.out.println("event " + phase + " type=" + event.getType() + " success=" + event.isSuccess() + " " + message);
  }
}
