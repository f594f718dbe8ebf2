/*
 * Presents a List-based file browser over FileUtil with three uses: chooseFile passes a picked
 * file's bytes to a callback, loadIntoTextBox inserts a picked file's decoded text at the caret,
 * and saveText or saveData write bytes under a given name in a picked folder. A non-null data
 * field puts it into save mode, where only folders are listed and a save command is offered. path
 * holds the current folder with a trailing slash, and "" stands for the list of roots. Each
 * instance keeps the state of one operation and returns to the screen that was current when it
 * opened.
 */
package unnamed;

import PrileVex.DataCallback;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * File browser over FileUtil: roots, folders and files as a List. Picks a file to read, or a
 * folder to write into, then returns to the screen it came from.
 */
public final class AttachmentHandler implements CommandListener {
  /**
   * Shared by every instance; it is added to the list only in save mode.
   */
  private static final Command saveHereCommand = new Command(Messages.getMessage(114), Command.OK, 1);

  private Display display;
  private Displayable returnScreen;
  private List list;
  private String path = "";
  private DataCallback callback;
  private TextBox textBox;
  private byte[] data;
  private String name;

  public final void chooseFile(final Display display, DataCallback callback) {
    this.callback = callback;
    // Opening is deferred so that the screen current after the menu closes becomes the return
    // screen.
    display.callSerially(new Runnable() { // chosen from the Menu, whose list stays current until the form shows again
      public void run() {
        open(display, display.getCurrent());
      }
    });
  }

  public final void loadIntoTextBox(Display display, TextBox box) {
    this.textBox = box;
    open(display, box);
  }

  public final void saveText(Display display, String text, String name, Displayable returnScreen) {
    // The text is written as UTF-8 bytes.
    saveData(display, TextUtils.encodeUtf8(text), name, returnScreen);
  }

  public final void saveData(Display display, byte[] data, String name, Displayable returnScreen) {
    this.data = data;
    this.name = name;
    open(display, returnScreen);
  }

  private void open(Display display, Displayable returnScreen) {
    this.display = display;
    this.returnScreen = returnScreen;
    list = new List(Messages.getMessage(169), List.IMPLICIT);
    list.addCommand(ArticleCanvas.backCommand);
    if (data != null)
      list.addCommand(saveHereCommand);
    list.setCommandListener(this);
    // Browsing always starts at the list of roots.
    showFolder("");
    display.setCurrent(list);
  }

  private void showFolder(String folder) {
    try {
      // The list is cleared only after the listing succeeds, so a failed folder keeps the previous
      // entries and path.
      Enumeration entries = folder.length() == 0 ? FileUtil.listRoots() : FileUtil.listFiles(folder);
      list.deleteAll();
      if (folder.length() > 0)
        list.append("..", null);
      while (entries.hasMoreElements()) {
        String entry = (String)entries.nextElement();
        // In save mode files are hidden and only entries ending in "/" are shown.
        if (data == null || entry.endsWith("/"))
          list.append(entry, null);
      }
      path = folder;
      list.setTitle(folder.length() > 0 ? folder : Messages.getMessage(169));
    } catch (Throwable e) {
      showError(e);
    }
  }

  private void showError(Throwable e) {
    // The error text is shown as the list title.
    StringBuffer sb = new StringBuffer();
    Messages.appendError(sb, e);
    list.setTitle(sb.toString());
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == ArticleCanvas.backCommand) {
      display.setCurrent(returnScreen);
    } else if (c == saveHereCommand) {
      // Saving is ignored at the root list, since path is "" there.
      if (path.length() > 0)
        write();
    } else if (c == List.SELECT_COMMAND && list.getSelectedIndex() > -1) {
      String entry = list.getString(list.getSelectedIndex());
      if (entry.equals(".."))
        showFolder(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
      else if (entry.endsWith("/"))
        showFolder(path + entry);
      else if (data == null)
        read(entry);
    }
  }

  /**
   * The array is sized from FileUtil.lastFileSize as read right after openFile; readFully throws
   * EOFException if the file yields fewer bytes. The return screen is shown before the result is
   * delivered.
   */
  private void read(String entry) {
    try {
      StreamConnection file = FileUtil.openFile(path + entry, false, false);
      byte[] bytes = new byte[(int)FileUtil.lastFileSize];
      DataInputStream in = file.openDataInputStream();
      in.readFully(bytes);
      in.close();
      file.close();
      display.setCurrent(returnScreen);
      if (textBox != null)
        textBox.insert(TextUtils.decodeUtf8(bytes, 0, bytes.length), textBox.getCaretPosition());
      else
        callback.onData(bytes, entry);
    } catch (Throwable e) {
      showError(e);
    }
  }

  private void write() {
    try {
      // The file is opened with both flags set, at the current folder plus the stored name.
      StreamConnection file = FileUtil.openFile(path + name, true, true);
      OutputStream out = file.openOutputStream();
      out.write(data);
      out.close();
      file.close();
      display.setCurrent(returnScreen);
    } catch (Throwable e) {
      showError(e);
    }
  }
}
