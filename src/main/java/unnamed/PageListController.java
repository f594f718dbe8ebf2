/*
 * Downloads a list of host entries, shows their titles in a CList and switches the application to
 * the chosen host. The constructor starts a background load that fills two collections matched by
 * position: value strings in items and titles in the list. Choosing an entry calls setHost and
 * reload on the application, then reports the old and new host on another thread. All state is
 * static, and the shared buffer is guarded by the class lock of the synchronized load and report
 * methods.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class PageListController
  implements CommandListener
{
  private static Command okCommand = new Command(Messages.getMessage(3), Command.OK, 3);
  private static Command selectCommand = new Command(Messages.getMessage(19), Command.SCREEN, 3);

  private static Vector items = new Vector();
  private static CList list;
  private static Display display;
  private static Displayable previous;
  private static CNewsViewApp app;
  private static final StringBuffer buffer = new StringBuffer();
  private static String fromValue;
  private static String toValue;

  public PageListController(CNewsViewApp application)
  {
    app = application;
    display = Display.getDisplay(application);
    list = new CList();
    list.setTitle(Messages.getMessage(153));
    list.setEmptyMessage(new StringBuffer().append(Messages.getMessage(33)).append("...").toString());
    list.addCommand(ArticleCanvas.backCommand);
    list.addCommand(selectCommand);
    list.addCommand(okCommand);
    list.setCommandListener(this);
    startLoadThread(false);
  }

  /**
   * Runs the download on its own thread so command handling is not blocked; if the thread cannot
   * start, the list keeps its loading message.
   */
  private static void startLoadThread(final boolean reload) {
    try {
      new Thread(new Runnable() {
        private final boolean reloadFlag = reload;
        public final void run() {
          PageListController.runLoad(this.reloadFlag);
        }
      }).start();
    } catch (Throwable ignored) {
    }
  }

  private static synchronized final void loadList() {
    try {
      // Both collections are emptied together so the positions in items keep matching the list
      // entries that parseList adds.
      items.removeAllElements();
      list.clear();
      list.setEmptyMessage(new StringBuffer().append(Messages.getMessage(33)).append("...").toString());
      list.repaint();
      buffer.setLength(0);
      buffer.append("http://");
      buffer.append(CNewsViewApp.serverHost);
      buffer.append("/plist2.txt");
      byte[] data;
      // If the parse fails, any partial entries are cleared and the failure message replaces the
      // loading message.
      if (!parseList(data = CNewsViewApp.downloader.download(buffer.toString()))) {
        list.clear();
        list.setEmptyMessage(Messages.getMessage(154));
      }
    } catch (Throwable ignored) {
    }
    finally {
      // Repaints even when an exception was swallowed, so the list's current contents or message
      // are redrawn.
      list.repaint();
    }
  }

  // The data is UTF-16LE after a 2-byte marker; each line holds "value#title".
  private static final boolean parseList(byte[] data)
  {
    try {
      if ((data != null) && (data.length > 2)) {
        int length = data.length;
        buffer.setLength(0);
        // Starts at 2 to skip the marker. The loop's index++ and the one inside the expression
        // each consume one byte, so every character takes two bytes.
        for (int index = 2; index < length; index++) {
          char c;
          // 35 is '#': the text collected so far becomes the value, and what follows up to the
          // line end becomes the title.
          if ((c = (char)((data[(index++)] & 0xFF) + (data[index] << 8))) == 35) {
            items.addElement(buffer.toString());
            buffer.setLength(0);
          }
          else if ((c == '\r') || (c == '\n'))
          {
            if (buffer.length() > 0) {
              list.addItem(buffer.toString());
            }
            buffer.setLength(0);
          } else {
            buffer.append(c);
          }
        }
        // Success is judged by whether the list reports a selection, not by how many entries were
        // read.
        return list.selectedIndex != -1;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  public static void showScreen(Displayable displayable)
  {
    // A null argument means returning to whatever screen is current now.
    previous = displayable == null ? display.getCurrent() : displayable;
    display.setCurrent(list);
  }

  private static void reset()
  {
    // Drops the references once the list is left; a new controller must be constructed before
    // showScreen is used again.
    display = null;
    list = null;
    app = null;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == ArticleCanvas.backCommand) {
      if (displayable == list) {
        display.setCurrent(previous);
        reset();
      }
    }
    else if ((command == okCommand) || (command == selectCommand) || (command == CList.selectCommand))
      openItem();
  }

  private final void openItem()
  {
    // With no selection, nothing happens and the list stays usable.
    if (list.selectedIndex != -1) {
      // The current host is captured before setHost changes it: with host "a" and value "b", the
      // report sends afrom=a and ato=b.
      fromValue = CNewsViewApp.serverHost;
      toValue = (String)items.elementAt(list.selectedIndex);
      app.setHost((String)items.elementAt(list.selectedIndex));
      list.setEmptyMessage(new StringBuffer().append(Messages.getMessage(33)).append("...").toString());
      list.clear();
      list.repaint();
      list.serviceRepaints();
      app.reload();
      startReportThread();
      // The report thread reads only fromValue and toValue, so clearing these references does not
      // affect it.
      reset();
    }
  }

  private final void startReportThread()
  {
    try {
      new Thread(new Runnable() {
        public final void run() {
          PageListController.runReport();
        }
      }).start();
    } catch (Throwable ignored) {
    }
  }

  private static synchronized final void reportSelection() {
    try {
      buffer.setLength(0);
      buffer.append("http://data.portal.example/ufunc.aspx?op=1&afrom=");
      buffer.append(UrlEncoder.encode(fromValue));
      buffer.append("&ato=");
      buffer.append(UrlEncoder.encode(toValue));
      CNewsViewApp.downloader.download(buffer.toString());
    } catch (Throwable ignored) {
    }
  }

  public static void runLoad(boolean reload) {
    loadList();
  }

  public static void runReport() {
    reportSelection();
  }
}
