/*
 * Drives a paged news list screen, plus a settings, query and status chain that posts a search to
 * the server. The constructor records the display and the screen to return to. showNewsList builds
 * the ArticleCanvas and starts the first load. commandAction and onAction route input either to
 * screen changes or to background threads, which call the static synchronized loadPage and
 * performSearch. Those methods build request parameters in one shared StringBuffer and report
 * results or errors on the list or status screen. Nearly all state is static, so a second instance
 * would overwrite the first one's display and screens, and closeScreen clears that state.
 */
package unnamed;

import PrileVex.CNewsViewApp;
import PrileVex.ActionCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NewsSearchForm implements CommandListener, ActionCallback
{
   /**
    * Created in the static block at the bottom, so their labels come from Messages at class load
    * time.
    */
   private static Command okCommand         = null;
   private static Command loadCommand       = null;
   private static Command insertCommand     = null;
   private static Command settingsCommand   = null;

   /**
    * insertCommand stays null unless CNewsViewApp.insertSupported was true when the class loaded.
    */
   private static boolean hasExtraCommands   = false;

   private static Display display            = null;
   /**
    * Captured by the constructor before any screen here is shown, and restored by closeScreen.
    */
   private Displayable previousScreen        = null;

   /**
    * Also reused for the error text from Messages.appendError, which clears it before writing.
    */
   private static final StringBuffer buffer  = new StringBuffer();

   private static Form settingsForm          = null;
   private static TextField userField        = null;
   private static TextBox queryBox           = null;
   private static ScrollTextCanvas statusScreen = null;

   /**
    * Sent as nid: the search sends its absolute value, while loadPage sends it unchanged and also
    * folds it into tse.
    */
   private static long newsId                = 0;
   private static ArticleCanvas newsList      = null;

   /**
    * Zero-based page number; lastPage is set by each loadPage and blocks the next-page action.
    */
   private static int pageIndex              = 0;
   private static boolean lastPage           = false;

   /**
    * Back walks queryBox to settingsForm, then settingsForm to newsList, then newsList out to
    * previousScreen. OK walks forward from settingsForm to the query box, then to the search, then
    * from the status screen back to the list.
    */
   public final void commandAction(Command c, Displayable d)
   {
      if (c == ArticleCanvas.backCommand)
      {
         if (d == settingsForm)
         {
            display.setCurrent(newsList);
         }
         else if (d == queryBox)
         {
            display.setCurrent(settingsForm);
         }
         else if (d == newsList)
         {
            closeScreen();
         }
      }
      else if (c == okCommand)
      {
         if (d == settingsForm)
         {
            showSearchForm();
         }
         else if (d == queryBox)
         {
            startSearch();
         }
         else if (d == statusScreen)
         {
            display.setCurrent(newsList);
            // reload the list after leaving the status screen
            startLoadThread();
         }
      }
      else if (c == insertCommand)
      {
         // Only reachable when insertSupported added insertCommand to the query box.
         if (d == queryBox)
         {
            (new AttachmentHandler()).loadIntoTextBox(display, (TextBox)d);
         }
      }
      else if (c == settingsCommand)
      {
         openSettings();
      }
      else if (c == loadCommand)
      {
         startLoadThread();
      }
   }

   /**
    * Must be followed by showNewsList; until then newsList is null and no screen from here is
    * shown.
    */
   public NewsSearchForm(Display display, long newsId)
   {
      NewsSearchForm.display = display;
      previousScreen         = display.getCurrent();
      NewsSearchForm.newsId  = newsId;
   }

   private void openSettings()
   {
      showSettingsForm();
   }

   /**
    * Nulling the statics makes the next instance rebuild its forms. display becomes null, so no
    * command here may run after this.
    */
   private void closeScreen()
   {
      display.setCurrent(previousScreen);

      display        = null;

      userField      = null;
      settingsForm   = null;
      queryBox       = null;
      newsList       = null;
   }

   /**
    * Rebuilt on every visit. The user field is prefilled from the stored blogUser value, up to 50
    * characters.
    */
   private void showSettingsForm()
   {
      settingsForm = new Form(Messages.getMessage(245));
      settingsForm.setCommandListener(this);

      settingsForm.addCommand(okCommand);
      settingsForm.addCommand(ArticleCanvas.backCommand);

      userField = new TextField(Messages.getMessage(45),
         RecordSettings.getValue("blogUser", ""), 50, TextField.ANY);
      settingsForm.append(userField);

      display.setCurrent(settingsForm);
   }

   private void showSearchForm()
   {
      // A fresh, empty query box each time, holding up to 8000 characters.
      queryBox = new TextBox(Messages.getMessage(245), null, 8000, TextField.ANY);
      queryBox.setCommandListener(this);

      queryBox.addCommand(okCommand);
      queryBox.addCommand(ArticleCanvas.backCommand);

      if (CNewsViewApp.insertSupported)
      {
         queryBox.addCommand(insertCommand);
      }
      display.setCurrent(queryBox);
   }

   /**
    * The status screen is shown before any network work. With both the query and the user empty it
    * only shows message 64; otherwise a new thread runs the post, keeping the UI thread free.
    */
   private void startSearch()
   {
      statusScreen = new ScrollTextCanvas();
      statusScreen.setCommandListener(this);
      statusScreen.addCommand(okCommand);
      statusScreen.setText(Messages.getMessage(85));

      display.setCurrent(statusScreen);

      if (queryBox.getString().length() == 0 && userField.getString().length() == 0)
      {
         statusScreen.showText(Messages.getMessage(64));
      }
      else
      {
         (new Thread(new Runnable()
            {
               public final void run()
               {
                  runSearch();
               }
            })).start();
      }
   }

   /**
    * Posts the search and shows the result code on the status screen. It shares the static buffer
    * with loadPage, so the two run one at a time.
    */
   private static synchronized final void performSearch()
   {
      HttpConnection conn  = null;
      DataOutputStream os  = null;
      InputStream is                 = null;
      ByteArrayOutputStream baos     = null;
      byte[] data                    = null;
      byte[] body                 = null;
      try
      {
         statusScreen.showText(Messages.getMessage(85) + "...");

         buffer.setLength(0);
         // Form body for op 13. tse is the current time in milliseconds. An empty query is sent as
         // the encoding of a single space, which UrlEncoder turns into "+".
         buffer.append("a=").append(UrlEncoder.encode(userField.getString()));
         buffer.append("&dbt=0");
         buffer.append("&nid=").append(Math.abs(newsId));
         buffer.append("&op=13");
         buffer.append("&tse=");
         buffer.append(Calendar.getInstance().getTime().getTime());
         buffer.append("&txt=");
         if (queryBox.getString().length() > 0)
         {
            buffer.append(UrlEncoder.encode(queryBox.getString()));
         }
         else
         {
            buffer.append(UrlEncoder.encode(" "));
         }
         // The parameter string goes through CNewsViewApp.buildQuery with the page name, and the
         // resulting bytes become the POST body.
         data = (CNewsViewApp.buildQuery(buffer.toString(), "G87Data02.aspx", true)).getBytes();

         buffer.setLength(0);
         buffer.append("http://");
         buffer.append(CNewsViewApp.serverHost);
         buffer.append("/GData.aspx?");
         // The URL carries no parameters of its own; everything travels in the POST body written
         // below.
         conn = (HttpConnection)Connector.open(buffer.toString(), Connector.READ_WRITE);
         conn.setRequestMethod(HttpConnection.POST);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         // Content-Length is the byte count of data, not its character count.
         conn.setRequestProperty("Content-Length", Integer.toString(data.length));
         conn.setRequestProperty("Connection", "close");

         os = conn.openDataOutputStream();
         os.write(data);
         os.flush();
         os.close();

         // 200 yields the first byte of the decoded reply, or -1 if that reply is empty. 100 maps
         // to 0. Any other code becomes 100 plus the code, cast to byte: 404 gives 504, stored as
         // -8, and 500 gives 600, stored as 88.
         byte status = 0;
         int responseCode = conn.getResponseCode();
         if (responseCode == HttpConnection.HTTP_OK)
         {
            is = conn.openInputStream();
            baos = new ByteArrayOutputStream();
            int len = 0;
            body     = new byte[1024];
            while((len = is.read(body, 0, body.length)) > 0)
            {
               baos.write(body, 0, len);
            }

            byte[] newContent = baos.toByteArray();
            // The traffic total counts the raw bytes received before decoding. A non-numeric
            // stored value throws and lands in the Throwable branch.
            int prevTraffic = Integer.parseInt(RecordSettings.getValue("totalBytes", "0"));
            prevTraffic += newContent.length;

            CNewsViewApp.settings.putValue("totalBytes", Integer.toString(prevTraffic));
            body  = HttpDownloader.decode(newContent);

            // the first byte of the decoded reply is the result code
            if (body.length > 0)
            {
               status = body[0];
            }
            else
            {
               status = (byte)-1;
            }
         }
         else if (responseCode == 100)
         {
            status = 0;
         }
         else
         {
            status = (byte)(100 + responseCode);
         }
         if (statusScreen != null)
         {
            statusScreen.showText(CNewsViewApp.getStatusText(status));
         }
      }
      catch (OutOfMemoryError err)
      {
         statusScreen.showText(Messages.getMessage(66));
      }
      catch (Throwable e)
      {
         // Every other failure, from Connector.open to a parse error, ends here with the error
         // text shown on the status screen.
         buffer.setLength(0);
         Messages.appendError(buffer, e);
         if (statusScreen != null)
         {
            statusScreen.showText(buffer.toString());
         }
      }
      finally
      {
         // Each close has its own guard, so one failing close does not stop the rest.
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (Throwable ig) {}
         }
         if (baos != null)
         {
            try
            {
               baos.close();
            }
            catch (Throwable ig) {}
         }
         if (os != null)
         {
            try
            {
               os.close();
            }
            catch (Throwable ig) {}
         }
         if (conn != null)
         {
            try
            {
               conn.close();
            }
            catch (Throwable ig) {}
         }
      }
   }

   /**
    * Starts a new thread per call. Because loadPage is synchronized, rapid paging queues loads one
    * after another rather than running them together. A failure to start the thread is ignored.
    */
   private static void startLoadThread()
   {
      try
      {
         (new Thread(new Runnable()
            {
               public final void run()
               {
                  runLoadPage();
               }
            })).start();
      }
      catch (Throwable e)
      {
      }
   }

   private static synchronized final void loadPage()
   {
      byte[] body          = null;
      DataInputStream is   = null;

      try
      {
         // The old items are cleared and a loading message is shown before the request, so a stale
         // page is not visible while waiting.
         newsList.clearItems();
         String message = Messages.getMessage(33) + "...";
         newsList.setMessage(message);
         newsList.repaint();

         // A non-numeric newsperpage value throws NumberFormatException, which the Throwable
         // branch reports on the list.
         int pageSize = Integer.parseInt(RecordSettings.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage)));

         buffer.setLength(0);
         buffer.append("c=").append(pageSize);
         buffer.append("&dbt=0");
         buffer.append("&nid=").append(newsId);
         buffer.append("&op=14");
         // s is the offset of the first item: page index 2 with 10 items per page asks for s=20.
         buffer.append("&s=").append(pageIndex * pageSize);
         // For example, newsId 1000 on day 5 of the month gives tse=1070.
         buffer.append("&tse=").append(newsId + 14 * Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
         String id = CNewsViewApp.buildQuery(buffer.toString(), "G87Data02.aspx", true);

         buffer.setLength(0);
         buffer.append("http://");
         buffer.append(CNewsViewApp.serverHost);
         buffer.append("/GData.aspx?");
         // Unlike the search, these parameters go in the URL and are fetched through
         // CNewsViewApp.downloader.
         buffer.append(id);

         body = HttpDownloader.decode(CNewsViewApp.downloader.download(buffer.toString()));

         // Assume no further page unless a full page arrives: with 10 per page, 10 items allow
         // next-page and 7 do not.
         lastPage = true;
         byte messageID = 100;

         if (body != null)
         {
            is   = new DataInputStream(new ByteArrayInputStream(body));
            messageID = is.readByte();

            if (messageID == 0)
            {
               // Reply layout after the status byte: an item count, then per item an int that is
               // skipped and three UTF strings. These become a "prefix suffix: " label and a
               // title.
               final int listSize = is.readInt();
               if (listSize > 0)
               {
                  if (listSize == pageSize)
                  {
                     lastPage = false;
                  }
                  String prefix    = null;
                  String suffix    = null;
                  String newsTitle = null;
                  for (int i = 0; i < listSize; i++)
                  {
                     is.readInt();
                     prefix = is.readUTF();
                     suffix  = is.readUTF();
                     newsTitle    = is.readUTF();

                     buffer.setLength(0);
                     buffer.append(prefix).append(' ').append(suffix);
                     buffer.append(": ");

                     newsList.addItem(buffer.toString(), newsTitle);
                  }

                  // Page index 1 sets bookmarkCount to 2; the first page sets 0.
                  if (pageIndex > 0)
                  {
                     newsList.bookmarkCount = pageIndex + 1;
                  }
                  else
                  {
                     newsList.bookmarkCount = 0;
                  }
               }
            }
            else
            {
               buffer.setLength(0);
               // Status 2 shows message 76. Any other nonzero status shows message 88 with the
               // status text for body[0], which is the same byte as messageID.
               if (messageID != 2)
               {
                  buffer.append(Messages.getMessage(88)).append(": ");
                  buffer.append(CNewsViewApp.getStatusText(body[0]));
               }
               else
               {
                  buffer.append(Messages.getMessage(76));
               }
               newsList.setMessage(buffer.toString());
            }
         }
         else
         {
            // A null download shows only the generic error prefix.
            buffer.setLength(0);
            buffer.append(Messages.getMessage(39));
            buffer.append(". ");
            buffer.append(Messages.getMessage(88));
            buffer.append(": ");
            newsList.setMessage(buffer.toString());
         }
      }
      catch (OutOfMemoryError err)
      {
         newsList.clearItems();
         String message = Messages.getMessage(66);
         newsList.setMessage(message);
         newsList.repaint();
      }
      catch (Throwable e)
      {
         buffer.setLength(0);
         Messages.appendError(buffer, e);
         String message = buffer.toString();
         newsList.setMessage(message);
      }
      finally
      {
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (Throwable ig) {}
         }

         // The repaint runs in every case, so whatever message or items were set become visible.
         newsList.repaint();
      }
   }

   /**
    * Registers itself both as the command listener and as the canvas action listener, so paging
    * reaches onAction. It then resets paging to the first page before the first load.
    */
   public final void showNewsList()
   {
      newsList = new ArticleCanvas();

      newsList.setTitle(Messages.getMessage(228));
      newsList.setMessage(Messages.getMessage(33));

      newsList.addCommand(ArticleCanvas.backCommand);
      newsList.addCommand(settingsCommand);
      newsList.addCommand(loadCommand);
      newsList.setCommandListener(this);

      newsList.listener = this;

      display.setCurrent(newsList);

      pageIndex = 0;
      lastPage  = false;

      startLoadThread();
   }

   /**
    * Code 2 moves forward unless lastPage is set, and code 3 moves back unless already on page 0.
    * Every other code, or a blocked move, returns without loading.
    */
   public final void onAction(int code, Displayable source)
   {
      int newPageIndex = 0;
      switch (code)
      {
         case 2:
            if (!lastPage)
            {
               newPageIndex = pageIndex + 1;
            }
            else
            {
               return;
            }
            break;
         case 3:
            if (pageIndex > 0)
            {
               newPageIndex = pageIndex - 1;
            }
            else
            {
               return;
            }
            break;
         default:
            return;
      }
      pageIndex = newPageIndex;
      startLoadThread();
   }

   /**
    * Runs at class initialization, so Messages must already be loaded; otherwise the commands get
    * "msg id: N" labels.
    */
   static
   {
      okCommand         = new Command(Messages.getMessage(3), Command.OK, 3);
      settingsCommand   = new Command(Messages.getMessage(28), Command.SCREEN, 6);
      loadCommand       = new Command(Messages.getMessage(80), Command.SCREEN, 6);

      hasExtraCommands  = CNewsViewApp.insertSupported;
      if (hasExtraCommands)
      {
         insertCommand     = new Command(Messages.getMessage(168), Command.SCREEN, 5);
      }
   }

   /**
    * Public static entry points used by the worker threads started above.
    */
   public static void runSearch()
   {
      performSearch();
   }

   public static void runLoadPage()
   {
      loadPage();
   }
}
