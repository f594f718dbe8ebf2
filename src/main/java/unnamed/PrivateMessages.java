/*
 * Keeps a private-message mailbox on the server's UserMsg.aspx endpoint: it lists messages a page
 * at a time, deletes or hides them, composes and sends new ones, and fetches attachments to show
 * or save. All state is static and shared by every instance: the screens, the display, the paging
 * position, the loaded messages and one scratch StringBuffer. Commands arrive in commandAction and
 * page or selection events in onAction; each network step then runs on a new thread that calls a
 * synchronized static method, so those requests take turns on the class lock. Composing is a fixed
 * chain: composeForm, then bodyBox, then statusScreen, and sendMessage reads fields from all
 * three.
 */
package unnamed;

import PrileVex.ActionCallback;
import PrileVex.CNewsViewApp;
import PrileVex.DataCallback;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// ===== CLASSE: PrivateMessages =====
public final class PrivateMessages implements ActionCallback, CommandListener, DataCallback {
    /**
     * Commands are static objects shared by every screen and instance; commandAction tells them
     * apart by reference, so the exact objects added to a screen must be the ones compared here.
     * The third argument is the MIDP priority, where lower values rank first.
     */
    private static Command deleteCommand = new Command(Messages.getMessage(124), Command.SCREEN, 4);
    private static Command deleteAllCommand = new Command(Messages.getMessage(136), Command.SCREEN, 4);
    private static Command sendCommand = new Command(Messages.getMessage(3), Command.OK, 3);
    private static Command composeCommand = new Command(Messages.getMessage(84), Command.SCREEN, 3);
    private static Command refreshCommand = new Command(Messages.getMessage(80), Command.SCREEN, 2);
    private static Command hideAllCommand = new Command(Messages.getMessage(97), Command.SCREEN, 4);
    /**
     * These four file commands stay null when the device lacks file support; comparing a real
     * command against null in commandAction simply never matches.
     */
    private static Command attachFileCommand;
    private static Command attachCommand;
    private static Command saveCommand;
    private static Command downloadCommand;
    private static Command viewCommand = new Command(Messages.getMessage(145), Command.SCREEN, 5);
    private static Command replyCommand = new Command(Messages.getMessage(238), Command.SCREEN, 3);
    /**
     * Copied once from CNewsViewApp.fileSupport when the class loads, so a later change to that
     * flag does not add or remove the file commands.
     */
    private static boolean featureEnabled = false;
    private static ArticleCanvas listScreen;
    private static CImageView detailScreen;
    private static Display display;
    private static Displayable previousDisplayable;
    /**
     * Zero-based page number; loadMessages turns it into the server offset pageIndex * perpage.
     */
    private static int pageIndex;
    /**
     * Set true before every parse and cleared only when a full page arrives, which blocks the
     * "next page" action after a short or failed page.
     */
    private static boolean lastPage;
    /**
     * Runs parallel to the list screen items: element i belongs to item i, so
     * listScreen.currentIndex indexes straight into this vector. Every add or remove must touch
     * both.
     */
    private static Vector messages = new Vector();
    /**
     * One scratch buffer for URLs, list labels, file text and error messages. Every use starts
     * with setLength(0), and the synchronized methods run one at a time on the class lock while
     * they use it.
     */
    private static final StringBuffer textBuffer = new StringBuffer();
    private static Form composeForm;
    private static TextField recipientField;
    private static TextField subjectField;
    private static StringItem attachmentItem;
    /**
     * Holds both the outgoing attachment chosen through onData and the last file downloaded by
     * loadDetail; openCompose resets it to null so an old file is not sent.
     */
    private static byte[] attachmentData;
    private static String attachmentName;
    private static TextBox bodyBox;
    private static ScrollTextCanvas statusScreen;
    /**
     * Becomes the initial text of the body TextBox in openTextBox; openCompose turns a null
     * argument into an empty string.
     */
    private static String presetRecipient = null;

    // Os comandos de arquivo só existem quando o aparelho suporta arquivos
    static {
        // Runs once at class load, before any instance exists, so the file commands are built only
        // when the platform reports file support.
        featureEnabled = CNewsViewApp.fileSupport;
        if (featureEnabled) {
            attachCommand = new Command(Messages.getMessage(170), Command.SCREEN, 5);
            attachFileCommand = new Command(Messages.getMessage(168), Command.SCREEN, 5);
            saveCommand = new Command(Messages.getMessage(114), Command.SCREEN, 5);
            downloadCommand = new Command(Messages.getMessage(176), Command.SCREEN, 5);
        }
    }

    // Getter para o listScreen
    public static final Displayable getListScreen() {
        // Returns null before the list constructor has run and after closeScreens.
        return listScreen;
    }

    /**
     * Lighter constructor for replying without the inbox: it records only the display and the
     * current screen to return to, leaving listScreen null, so leaving the compose or status
     * screen ends in closeScreens.
     */
    public PrivateMessages(CNewsViewApp app, boolean replyOnly) {
        display = Display.getDisplay(app);
        previousDisplayable = display.getCurrent();
    }

    /**
     * Builds the inbox screen, registers this object both as its command listener and as its
     * action listener, resets paging to the first page and starts the first load; it does not show
     * the screen, which showListScreen does.
     */
    public PrivateMessages(CNewsViewApp app) {
        display = Display.getDisplay(app);
        listScreen = new ArticleCanvas();
        listScreen.setTitle(Messages.getMessage(135));
        listScreen.setMessage(Messages.getMessage(76));
        listScreen.addCommand(ArticleCanvas.backCommand);
        listScreen.addCommand(refreshCommand);
        listScreen.addCommand(composeCommand);
        listScreen.addCommand(hideAllCommand);
        listScreen.addCommand(deleteCommand);
        listScreen.addCommand(deleteAllCommand);
        if (featureEnabled) {
            listScreen.addCommand(saveCommand);
        }
        listScreen.setCommandListener(this);
        listScreen.listener = this;
        pageIndex = 0;
        lastPage = false;
        // Loading runs on its own thread so the constructor returns at once.
        startLoadThread();
    }

    /**
     * Each call starts a new thread; because loadMessages is synchronized, overlapping refreshes
     * or page changes run one after another rather than at the same time.
     */
    private static void startLoadThread() {
        try {
            Runnable task = new Runnable() {
                public final void run() {
                    loadInBackground();
                }
            };
            Thread thread = new Thread(task);
            thread.start();
        } catch (Throwable e) {
            // Ignorar erro
        }
    }

    /**
     * Clears the list, asks for one page with op=7, parses the binary reply into PrivateMessage
     * objects and fills both the vector and the screen. For example, with blogperpage 12 and
     * pageIndex 2 the request carries c=12 and s=24.
     */
    private static synchronized final void loadMessages() {
        DataInputStream input = null;

        try {
            // Clearing the vector, the reply command and the screen items together keeps them
            // aligned even if the download then fails.
            messages.removeAllElements();
            listScreen.removeCommand(replyCommand);
            listScreen.clearItems();

            listScreen.setMessage(new StringBuffer()
                    .append(Messages.getMessage(33))
                    .append("...").toString());
            listScreen.repaint();

            textBuffer.setLength(0);
            textBuffer.append("c=");
            textBuffer.append(RecordSettings.getValue("blogperpage", "12"));
            textBuffer.append("&op=7");
            textBuffer.append("&p=");
            textBuffer.append(UrlEncoder.encode(RecordSettings.getValue("blogPass", "")));

            // Parsed from the same setting sent as c; a non-numeric value throws here and the
            // Throwable handler shows it as an error.
            int perpage = Integer.parseInt(RecordSettings.getValue("blogperpage", "12"));
            textBuffer.append("&s=");
            textBuffer.append(pageIndex * perpage);
            textBuffer.append("&un=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogUser", "")));

            // buildQuery receives the raw parameter string and the page name, and its result
            // becomes the query after the question mark.
            String params = CNewsViewApp.buildQuery(textBuffer.toString(), "UserMsg.aspx", true);

            textBuffer.setLength(0);
            textBuffer.append("http://");
            textBuffer.append(CNewsViewApp.serverHost);
            textBuffer.append("/Blog/UserMsg.aspx?");
            textBuffer.append(params);

            byte[] response = CNewsViewApp.downloader.download(textBuffer.toString());
            // Assumed to be the last page until a full page proves otherwise.
            lastPage = true;

            // A reply of zero or one byte is treated as a status code, not a payload.
            if (response != null && response.length > 1) {
                input = new DataInputStream(
                        new ByteArrayInputStream(
                                HttpDownloader.decode(response)));

                // The leading int is divided by ten to give the record count; a value of 120
                // yields 12 records.
                int count = input.readInt() / 10;

                if (count > 0) {
                    // A full page means more may follow: with perpage 12, twelve records keep
                    // paging open, while seven mark the last page.
                    if (count == perpage) {
                        lastPage = false;
                    }

                    for (int i = 0; i < count; i++) {
                        // Each record is exactly ten UTF strings read in order; their meaning is
                        // set by the PrivateMessage constructor's parameter order.
                        PrivateMessage msg = new PrivateMessage(
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF(),
                                input.readUTF());

                        messages.addElement(msg);

                        // Label format is "date sender: subject", plus an attachment note when the
                        // message has a file name.
                        textBuffer.setLength(0);
                        textBuffer.append(msg.date);
                        textBuffer.append(' ');
                        textBuffer.append(msg.sender);
                        textBuffer.append(": ");
                        textBuffer.append(msg.subject);

                        if (msg.fileName != null && msg.fileName.length() > 0) {
                            textBuffer.append(' ');
                            textBuffer.append('(');

                            // The content type counts as an image only if it is longer than six
                            // characters and starts with "image": "image/png" passes, "image"
                            // alone does not. onAction and loadDetail repeat the same test.
                            if (msg.contentType.length() > 6 &&
                                    msg.contentType.substring(0, 5).equals("image")) {
                                textBuffer.append(
                                        Messages.getMessage(145));
                            } else {
                                textBuffer.append(
                                        Messages.getMessage(169));
                            }

                            textBuffer.append(": ");
                            textBuffer.append(msg.fileName);
                            textBuffer.append(' ');
                            textBuffer.append(msg.fileSize);
                            textBuffer.append(')');
                        }

                        // The full message text goes to the list item along with the label.
                        listScreen.addItem(textBuffer.toString(), msg.text);
                    }

                    // On later pages bookmarkCount is pageIndex plus one, so page index 2 gives 3;
                    // the first page sets 0.
                    if (pageIndex > 0) {
                        listScreen.bookmarkCount = pageIndex + 1;
                    } else {
                        listScreen.bookmarkCount = 0;
                    }

                    // Reply is offered only when at least one message was loaded, so the reply
                    // handler has a selected entry to read.
                    listScreen.addCommand(replyCommand);
                }
            } else {
                // A single byte of 4 gets its own message with an empty list. Any other short
                // reply builds "error. label: text: code"; a null or empty reply leaves both parts
                // after the colons blank.
                if (response != null && response.length > 0 && response[0] == 4) {
                    listScreen.clearItems();
                    listScreen.setMessage(Messages.getMessage(27));
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(Messages.getMessage(39));
                    textBuffer.append(". ");
                    textBuffer.append(Messages.getMessage(88));
                    textBuffer.append(": ");

                    if (response != null && response.length > 0) {
                        textBuffer.append(errorMessage(response[0]));
                    }

                    textBuffer.append(": ");
                    if (response != null && response.length > 0) {
                        textBuffer.append(response[0]);
                    }
                    listScreen.setMessage(textBuffer.toString());
                }
            }
        } catch (OutOfMemoryError oom) {
            // Out of memory is handled before the general case and clears the list items to
            // release what was loaded.
            listScreen.clearItems();
            listScreen.setMessage(Messages.getMessage(66));
            listScreen.repaint();
        } catch (Throwable error) {
            textBuffer.setLength(0);
            Messages.appendError(textBuffer, error);
            listScreen.setMessage(textBuffer.toString());
        } finally {
            // The finally block always repaints, so the screen reflects whatever message the
            // branches above set.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    // Ignorar
                }
            }

            listScreen.repaint();
        }
    }

    /**
     * Maps a status code to display text; codes 4 and 5 share one message. Any other value,
     * including -1 and the 2000-plus codes built in sendMessage, falls to the default text with
     * the number appended, so HTTP 404 shows as 2404. Byte values above 127 arrive negative and
     * also fall to the default.
     */
    private static final String errorMessage(int code) {
        String msg;

        switch (code) {
            case 0:
                msg = Messages.getMessage(83);
                break;
            case 2:
                msg = Messages.getMessage(65);
                break;
            case 3:
                msg = Messages.getMessage(186);
                break;
            case 4:
            case 5:
                msg = Messages.getMessage(76);
                break;
            case 6:
                msg = Messages.getMessage(42);
                break;
            case 7:
                msg = Messages.getMessage(89);
                break;
            case 8:
                msg = Messages.getMessage(90);
                break;
            case 10:
                msg = Messages.getMessage(172);
                break;
            case 15:
                msg = Messages.getMessage(175);
                break;
            default:
                msg = new StringBuffer()
                        .append(Messages.getMessage(68))
                        .append(": ")
                        .append(code)
                        .toString();
        }

        return msg;
    }

    public static void showListScreen() {
        // Records the screen being left so closeScreens can return to it.
        previousDisplayable = display.getCurrent();
        display.setCurrent(listScreen);
    }

    public static void closeScreens() {
        // Restores the earlier screen and then drops the static references; a later constructor
        // builds fresh ones.
        display.setCurrent(previousDisplayable);
        display = null;
        listScreen = null;
    }

    /**
     * Called by the list screen, which holds this object as its listener. Action 1 rebuilds the
     * view and download commands for the selected entry, action 2 loads the next page and action 3
     * the previous one.
     */
    @Override
    public final void onAction(int action, Displayable displayable) {
        switch (action) {
            case 1:
                if (featureEnabled) {
                    // Removing both commands first keeps them from piling up across selections; in
                    // MIDP, removing a command that is not on the screen does nothing.
                    listScreen.removeCommand(downloadCommand);
                }
                listScreen.removeCommand(viewCommand);

                if (listScreen.currentIndex >= 0) {
                    PrivateMessage msg = (PrivateMessage) messages.elementAt(listScreen.currentIndex);
                    // View is added only for image attachments, while download is added for any
                    // attachment when file support is on.
                    if (msg.fileName.length() > 0) {
                        if (msg.contentType.length() > 6 &&
                                msg.contentType.substring(0, 5).equals("image")) {
                            listScreen.addCommand(viewCommand);
                        }

                        if (featureEnabled) {
                            listScreen.addCommand(downloadCommand);
                        }
                    }
                }
                break;

            case 2:
                // Paging forward stops at a short page and paging back stops at page 0, so the
                // offset never goes negative.
                if (!lastPage) {
                    pageIndex++;
                    startLoadThread();
                }
                break;

            case 3:
                if (pageIndex > 0) {
                    pageIndex--;
                    startLoadThread();
                }
                break;
        }
    }

    /**
     * Dispatches by command reference first and then by which screen raised it, since back and
     * send mean different steps on different screens. Back leads from the compose form to the
     * list, from the body box to the form, and from the status or detail screen to the list.
     */
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == ArticleCanvas.backCommand) {
            if (displayable == listScreen) {
                closeScreens();
                return;
            } else if (displayable == composeForm) {
                // listScreen is null when the replyOnly constructor was used or after
                // closeScreens, so back leaves the whole mailbox instead of showing a missing
                // list.
                if (listScreen == null) {
                    closeScreens();
                    return;
                }

                display.setCurrent(listScreen);
                composeForm = null;
                recipientField = null;
                subjectField = null;
                return;
            } else if (displayable == bodyBox) {
                // The form is kept while only the body box is dropped, so recipient and subject
                // survive going back one step.
                display.setCurrent(composeForm);
                bodyBox = null;
                return;
            } else if (displayable == statusScreen) {
                if (listScreen == null) {
                    closeScreens();
                    return;
                }

                display.setCurrent(listScreen);
                // Going back from the status screen drops the whole compose chain, so the next
                // compose starts from a new form.
                statusScreen = null;
                bodyBox = null;
                subjectField = null;
                recipientField = null;
                composeForm = null;
                return;
            } else if (displayable == detailScreen) {
                display.setCurrent(listScreen);
                detailScreen = null;
                return;
            }
        } else if (command == refreshCommand) {
            startLoadThread();
            return;
        } else if (command == hideAllCommand) {
            hideAll();
            return;
        } else if (command == deleteCommand) {
            deleteSelected();
            return;
        } else if (command == deleteAllCommand) {
            deleteAll();
            return;
        } else if (command == composeCommand) {
            openCompose(null);
            return;
        } else if (command == replyCommand) {
            // Checks the index against the vector before reading it. The sender is stored under
            // the pvtto setting, and openCompose reads a pvtto setting through RecordSettings to
            // fill the recipient field.
            if (listScreen.currentIndex > -1 &&
                    messages != null &&
                    messages.size() > listScreen.currentIndex) {

                PrivateMessage msg = (PrivateMessage) messages.elementAt(listScreen.currentIndex);
                CNewsViewApp.settings.putValue("pvtto", msg.sender);
                openCompose(null);
                return;
            }
        } else if (command == sendCommand) {
            // Send advances the compose chain: from the form it opens the body editor, from the
            // body it validates and sends, and from the status screen it returns to the list.
            if (displayable == composeForm) {
                openTextBox();
                return;
            } else if (displayable == bodyBox) {
                openStatusAndSend();
                return;
            } else if (displayable == statusScreen) {
                if (listScreen == null) {
                    closeScreens();
                    return;
                }

                display.setCurrent(listScreen);
                statusScreen = null;
                bodyBox = null;
                subjectField = null;
                recipientField = null;
                composeForm = null;
                return;
            }
        } else if (command == attachFileCommand) {
            // On the body box the file's content goes into the text itself; on the form the chosen
            // file comes back later through onData, since this object is passed as the callback.
            if (displayable == bodyBox) {
                (new AttachmentHandler()).loadIntoTextBox(display, (TextBox) displayable);
                return;
            }
        } else if (command == attachCommand) {
            if (displayable == composeForm) {
                (new AttachmentHandler()).chooseFile(display, this);
                return;
            }
        } else if (command == viewCommand) {
            if (listScreen.currentIndex != -1) {
                showDetail((PrivateMessage) messages.elementAt(listScreen.currentIndex));
                return;
            }
        } else if (command == downloadCommand) {
            if (listScreen.currentIndex != -1) {
                openAttachment((PrivateMessage) messages.elementAt(listScreen.currentIndex));
                return;
            }
        } else if (command == saveCommand) {
            // Saves the selected message as four lines of date, sender, subject and text, named
            // "pvt" plus the id plus ".txt", so id 57 becomes pvt57.txt.
            if (listScreen.currentIndex != -1) {
                PrivateMessage msg = (PrivateMessage) messages.elementAt(listScreen.currentIndex);

                textBuffer.setLength(0);
                textBuffer.append(msg.date);
                textBuffer.append('\n');
                textBuffer.append(msg.sender);
                textBuffer.append('\n');
                textBuffer.append(msg.subject);
                textBuffer.append('\n');
                textBuffer.append(msg.text);
                textBuffer.append('\n');

                (new AttachmentHandler()).saveText(
                        display,
                        textBuffer.toString(),
                        new StringBuffer().append("pvt")
                                .append(msg.id)
                                .append(".txt")
                                .toString(),
                        listScreen
                );
                return;
            }
        }
    }

    /**
     * Deletes only the selected message. The id is copied into a final String before the thread
     * starts, and the entry leaves the vector and the screen at once without waiting for the
     * server's answer.
     */
    private static final void deleteSelected() {
        try {
            int index = listScreen.currentIndex;
            if (index > -1) {
                PrivateMessage msg = (PrivateMessage) messages.elementAt(index);

                textBuffer.setLength(0);
                textBuffer.append(msg.id);
                final String ids = textBuffer.toString();

                Runnable task = new Runnable() {
                    public final void run() {
                        deleteIdsAsync(ids);
                    }
                };

                Thread thread = new Thread(task);
                thread.start();

                // Removing from the vector and the screen at the same index keeps later indices
                // aligned.
                messages.removeElementAt(index);
                listScreen.removeItem(index);
            }
        } catch (Throwable error) {
            // Ignorar erro
        }
    }

    /**
     * Joins every loaded id with commas, trims the trailing comma, clears the screen and then
     * deletes on the server before reloading. For ids 3, 8 and 11 the buffer holds "3,8,11," and
     * trimming leaves "3,8,11"; count > 0 ensures there is a comma to trim.
     */
    private static final void deleteAll() {
        try {
            int count = messages.size();

            if (count > 0) {
                textBuffer.setLength(0);

                for (int i = 0; i < count; i++) {
                    PrivateMessage msg = (PrivateMessage) messages.elementAt(i);
                    textBuffer.append(PrivateMessage.idOf(msg));
                    textBuffer.append(',');
                }

                textBuffer.setLength(textBuffer.length() - 1);
                listScreen.clearItems();
                listScreen.setMessage(new StringBuffer()
                        .append(Messages.getMessage(122))
                        .append("...").toString());
                listScreen.repaint();

                // taken now: the reload after the delete reuses textBuffer
                final String ids = textBuffer.toString();
                // Deleting and reloading share one thread, so the reload starts only after the
                // delete request has returned and shows the server's state afterwards.
                Runnable task = new Runnable() {
                    public final void run() {
                        deleteIdsAsync(ids);
                        loadInBackground();
                    }
                };

                // The vector is emptied here to match the already cleared screen before the reload
                // refills both.
                messages.removeAllElements();
                Thread thread = new Thread(task);
                thread.start();
            }
        } catch (Throwable error) {
            // Ignorar erro
        }
    }

    /**
     * Sends the comma-separated id list as one URL-encoded ids value with op=4 and shows the first
     * reply byte, through errorMessage, on the list screen.
     */
    private static synchronized final void deleteIds(String ids) {
        try {
            textBuffer.setLength(0);
            textBuffer.append("ids=");
            textBuffer.append(UrlEncoder.encode(ids));
            textBuffer.append("&op=4");
            textBuffer.append("&p=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogPass", "")));
            textBuffer.append("&un=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogUser", "")));

            String params = CNewsViewApp.buildQuery(textBuffer.toString(), "UserMsg.aspx", true);

            textBuffer.setLength(0);
            textBuffer.append("http://");
            textBuffer.append(CNewsViewApp.serverHost);
            textBuffer.append("/Blog/UserMsg.aspx?");
            textBuffer.append(params);

            byte[] response = CNewsViewApp.downloader.download(textBuffer.toString());
            listScreen.setMessage(errorMessage(response[0]));
        } catch (OutOfMemoryError oom) {
            listScreen.clearItems();
            listScreen.setMessage(Messages.getMessage(66));
            listScreen.repaint();
        } catch (Throwable error) {
            textBuffer.setLength(0);
            Messages.appendError(textBuffer, error);
            listScreen.setMessage(textBuffer.toString());
        }
    }

    /**
     * Follows the same steps as deleteAll but hides with op=5 and does not reload, so the list
     * stays cleared under the "hiding" message until the server's status replaces it.
     */
    private static final void hideAll() {
        try {
            int count = messages.size();

            if (count > 0) {
                textBuffer.setLength(0);

                for (int i = 0; i < count; i++) {
                    PrivateMessage msg = (PrivateMessage) messages.elementAt(i);
                    textBuffer.append(PrivateMessage.idOf(msg));
                    textBuffer.append(',');
                }

                // The loop adds one comma per message, so trimming one character removes only the
                // last.
                textBuffer.setLength(textBuffer.length() - 1);
                listScreen.clearItems();
                listScreen.setMessage(new StringBuffer()
                        .append(Messages.getMessage(97))
                        .append("...").toString());
                listScreen.repaint();

                Runnable task = new Runnable() {
                    public final void run() {
                        hideIdsAsync(textBuffer.toString());
                    }
                };

                Thread thread = new Thread(task);
                thread.start();
            }
        } catch (OutOfMemoryError oom) {
            listScreen.clearItems();
            listScreen.setMessage(Messages.getMessage(66));
            listScreen.repaint();
        } catch (Throwable error) {
            // Ignorar erro
        }
    }

    /**
     * Same request shape as deleteIds except op=5; the first reply byte is shown as status text on
     * the list screen.
     */
    private static synchronized final void hideIds(String ids) {
        try {
            textBuffer.setLength(0);
            textBuffer.append("ids=");
            textBuffer.append(UrlEncoder.encode(ids));
            textBuffer.append("&op=5");
            textBuffer.append("&p=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogPass", "")));
            textBuffer.append("&un=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogUser", "")));

            String params = CNewsViewApp.buildQuery(textBuffer.toString(), "UserMsg.aspx", true);

            textBuffer.setLength(0);
            textBuffer.append("http://");
            textBuffer.append(CNewsViewApp.serverHost);
            textBuffer.append("/Blog/UserMsg.aspx?");
            textBuffer.append(params);

            byte[] response = CNewsViewApp.downloader.download(textBuffer.toString());
            listScreen.setMessage(errorMessage(response[0]));
        } catch (OutOfMemoryError oom) {
            listScreen.clearItems();
            listScreen.setMessage(Messages.getMessage(66));
            listScreen.repaint();
        } catch (Throwable error) {
            textBuffer.setLength(0);
            Messages.appendError(textBuffer, error);
            listScreen.setMessage(textBuffer.toString());
        }
    }

    /**
     * Public entry for replying to a given address: the address is stored as the pvtto setting
     * before the compose form reads it for the recipient field.
     */
    public final void replyTo(String address) {
        CNewsViewApp.settings.putValue("pvtto", address);
        openCompose(null);
    }

    /**
     * Builds a new compose form each time. Recipient and subject are limited to 50 characters, and
     * the recipient starts from the stored pvtto setting. With file support it adds the attach
     * command and a label showing the maximum size, and it resets attachmentData so no earlier
     * file rides along.
     */
    private void openCompose(String recipient) {
        presetRecipient = recipient != null ? recipient : "";

        composeForm = new Form(Messages.getMessage(139));
        composeForm.setCommandListener(this);
        composeForm.addCommand(sendCommand);
        composeForm.addCommand(ArticleCanvas.backCommand);

        recipientField = new TextField(
                Messages.getMessage(140),
                RecordSettings.getValue("pvtto", ""),
                50,
                TextField.ANY);
        composeForm.append(recipientField);

        subjectField = new TextField(
                Messages.getMessage(31),
                "",
                50,
                TextField.ANY);
        composeForm.append(subjectField);

        if (CNewsViewApp.fileSupport) {
            composeForm.addCommand(attachCommand);

            textBuffer.setLength(0);
            textBuffer.append(Messages.getMessage(170));
            textBuffer.append(" (");
            textBuffer.append(Messages.getMessage(174));
            textBuffer.append(' ');
            textBuffer.append(CNewsViewApp.maxAttachmentLabel);
            textBuffer.append(")");

            attachmentItem = new StringItem(
                    textBuffer.toString(),
                    "нет");
            composeForm.append(attachmentItem);
            attachmentData = null;
        }

        display.setCurrent(composeForm);
    }

    private void openTextBox() {
        // The body editor holds up to 8000 characters and starts with presetRecipient as its text.
        bodyBox = new TextBox(
                Messages.getMessage(113),
                presetRecipient,
                8000,
                TextField.ANY);

        bodyBox.setCommandListener(this);
        bodyBox.addCommand(sendCommand);
        bodyBox.addCommand(ArticleCanvas.backCommand);

        if (CNewsViewApp.fileSupport) {
            bodyBox.addCommand(attachFileCommand);
        }

        display.setCurrent(bodyBox);
    }

    /**
     * Shows the status screen before any checks, then refuses to send when both body and subject
     * are empty or the recipient is empty, using the same message for both cases. Only after both
     * checks pass does the send run on a new thread.
     */
    private void openStatusAndSend() {
        statusScreen = new ScrollTextCanvas();
        statusScreen.setCommandListener(this);
        statusScreen.addCommand(sendCommand);
        statusScreen.addCommand(ArticleCanvas.backCommand);
        statusScreen.setText(Messages.getMessage(85));

        display.setCurrent(statusScreen);

        if (bodyBox.getString().length() == 0 &&
                subjectField.getString().length() == 0) {
            statusScreen.showText(Messages.getMessage(64));
            return;
        }

        if (recipientField.getString().length() == 0) {
            statusScreen.showText(Messages.getMessage(64));
            return;
        }

        Runnable task = new Runnable() {
            public final void run() {
                sendAsync();
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Posts the message as a form body rather than a query string so the text and a Base64
     * attachment fit. The parameters before buildQuery are appended in alphabetical order: dn,
     * msg, op, p, seed, t, to, un. data and spf are added after buildQuery has run.
     */
    private static synchronized final void sendMessage() {
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;

        try {
            statusScreen.showText(new StringBuffer()
                    .append(Messages.getMessage(85))
                    .append("...").toString());

            textBuffer.setLength(0);

            // dn, the attachment name, is sent only when a file was accepted through onData.
            if (attachmentData != null) {
                textBuffer.append("dn=");
                textBuffer.append(UrlEncoder.encode(attachmentName));
                textBuffer.append('&');
            }

            textBuffer.append("msg=");
            if (bodyBox.getString().length() > 0) {
                textBuffer.append(UrlEncoder.encode(bodyBox.getString()));
            } else {
                // An empty body is sent as one encoded space; the subject below follows the same
                // rule.
                textBuffer.append(UrlEncoder.encode(" "));
            }

            textBuffer.append("&op=3");
            textBuffer.append("&p=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogPass", "")));
            textBuffer.append("&seed=");

            // seed is the current time in milliseconds since the epoch.
            Calendar cal = Calendar.getInstance();
            textBuffer.append(cal.getTime().getTime());
            textBuffer.append("&t=");

            if (subjectField.getString().length() > 0) {
                textBuffer.append(UrlEncoder.encode(subjectField.getString()));
            } else {
                textBuffer.append(UrlEncoder.encode(" "));
            }

            textBuffer.append("&to=");
            textBuffer.append(UrlEncoder.encode(recipientField.getString()));
            // The recipient is stored for the next compose before the request goes out, so it is
            // kept even if sending fails.
            CNewsViewApp.settings.putValue("pvtto", recipientField.getString());

            textBuffer.append("&un=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogUser", "")));

            String params = CNewsViewApp.buildQuery(textBuffer.toString(), "UserMsg.aspx", true);

            textBuffer.setLength(0);
            textBuffer.append(params);

            if (attachmentData != null) {
                textBuffer.append("&data=");
                textBuffer.append(UrlEncoder.encode(
                        TextUtils.encodeBase64(attachmentData)));
            }

            textBuffer.append("&spf=");
            // spf carries the buffer length counted after "&spf=" is appended but before its own
            // digits: a 100-character body becomes 105, appended as "105", for 108 characters in
            // total.
            textBuffer.append(textBuffer.length());

            byte[] data = textBuffer.toString().getBytes();

            textBuffer.setLength(0);
            textBuffer.append("http://");
            textBuffer.append(CNewsViewApp.serverHost);
            textBuffer.append("/Blog/UserMsg.aspx");

            connection = (HttpConnection)
                    Connector.open(textBuffer.toString(),
                            Connector.READ_WRITE);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Content-Length counts the encoded bytes actually written, not the characters in the
            // buffer.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(data.length));
            connection.setRequestProperty("Connection", "close");

            output = connection.openDataOutputStream();
            output.write(data);
            output.flush();
            output.close();

            int code;
            int responseCode = connection.getResponseCode();

            // On HTTP 200 the reported reply length is added to the totalBytes setting, and the
            // first reply byte becomes the status code; an empty reply gives -1. Otherwise HTTP
            // 100 maps to 0 and any other status to 2000 plus the status, so 500 becomes 2500.
            if (responseCode == HttpConnection.HTTP_OK) {
                int totalBytes = Integer.parseInt(
                        RecordSettings.getValue("totalBytes", "0"));
                totalBytes += connection.getLength();

                CNewsViewApp.settings.putValue("totalBytes",
                        Integer.toString(totalBytes));

                input = connection.openDataInputStream();

                if (connection.getLength() > 0L) {
                    code = input.readByte();
                } else {
                    code = -1;
                }
            } else {
                if (responseCode == 100) {
                    code = 0;
                } else {
                    code = 2000 + responseCode;
                }
            }

            String message = errorMessage(code);

            // The status screen can be dropped by a back command while this thread runs, so it is
            // checked before showing the result.
            if (statusScreen != null) {
                statusScreen.showText(message);
            }
        } catch (OutOfMemoryError oom) {
            statusScreen.showText(Messages.getMessage(66));
        } catch (Throwable error) {
            textBuffer.setLength(0);
            Messages.appendError(textBuffer, error);
            if (statusScreen != null) {
                statusScreen.showText(textBuffer.toString());
            }
        } finally {
            // Closes input, output and connection in that order; the output was already closed
            // after writing, so closing it again is wrapped like the others.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    // Ignorar
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                    // Ignorar
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    // Ignorar
                }
            }
        }
    }

    /**
     * Receives the file picked through chooseFile. It is ignored when no compose form with an
     * attachment label exists, when data or name is null, or when the file exceeds
     * maxAttachmentSize; with a limit of 100000 a 120000-byte file leaves the label and attachment
     * unchanged. An accepted file shows as "name (bytes)".
     */
    @Override
    public final void onData(byte[] data, String filename) {
        if (attachmentItem != null) {
            if (data != null && filename != null) {
                if (data.length <= CNewsViewApp.maxAttachmentSize) {
                    attachmentData = data;

                    textBuffer.setLength(0);
                    textBuffer.append(filename);
                    textBuffer.append(' ');
                    textBuffer.append('(');
                    textBuffer.append(attachmentData.length);
                    textBuffer.append(')');

                    attachmentItem.setText(textBuffer.toString());
                    attachmentName = filename;
                }
            }
        }
    }

    /**
     * Opens an image view and loads the attachment into it on a new thread; loadDetail knows this
     * path because detailScreen is non-null.
     */
    private void showDetail(final PrivateMessage message) {
        detailScreen = new CImageView();

        detailScreen.addCommand(ArticleCanvas.backCommand);
        detailScreen.setCommandListener(this);

        display.setCurrent(detailScreen);

        new Thread(new Runnable() {
            private final PrivateMessage msg = message;

            public final void run() {
                loadDetailAsync(msg);
            }
        }).start();
    }

    /**
     * Uses the same loader as showDetail but behind a text status screen, so the file is saved
     * instead of drawn.
     */
    private void openAttachment(final PrivateMessage message) {
        statusScreen = new ScrollTextCanvas();

        statusScreen.addCommand(ArticleCanvas.backCommand);
        statusScreen.setCommandListener(this);

        display.setCurrent(statusScreen);

        new Thread(new Runnable() {
            private final PrivateMessage msg = message;

            public final void run() {
                loadDetailAsync(msg);
            }
        }).start();
    }

    /**
     * Fetches one attachment with op=8 and aid set to the message id. For an image shown on the
     * detail screen it also sends the imgfmt setting as if and the canvas width as w. The reply
     * holds an int count, then file name, content type, an int size and the bytes. Images are
     * drawn on the detail screen, and everything else goes to AttachmentHandler.saveData.
     */
    private static synchronized final void loadDetail(PrivateMessage msg) {
        DataInputStream input = null;
        byte[] response;

        try {
            textBuffer.setLength(0);
            textBuffer.append(Messages.getMessage(33));
            textBuffer.append("...");

            // Either screen may be absent, depending on whether showDetail or openAttachment
            // started the load, so each is checked separately.
            if (detailScreen != null) {
                detailScreen.setText(textBuffer.toString());
            }
            if (statusScreen != null) {
                statusScreen.showText(textBuffer.toString());
            }

            textBuffer.setLength(0);
            textBuffer.append("aid=");
            textBuffer.append(msg.id);

            if (msg.contentType.length() > 6 &&
                    msg.contentType.substring(0, 5).equals("image")) {
                if (detailScreen != null) {
                    textBuffer.append("&if=");
                    textBuffer.append(RecordSettings.getValue("imgfmt", "2"));
                }
            }

            textBuffer.append("&op=8");
            textBuffer.append("&p=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogPass", "")));
            textBuffer.append("&un=");
            textBuffer.append(UrlEncoder.encode(
                    RecordSettings.getValue("blogUser", "")));

            if (msg.contentType.length() > 6 &&
                    msg.contentType.substring(0, 5).equals("image")) {
                if (detailScreen != null) {
                    textBuffer.append("&w=");
                    textBuffer.append(MenuCanvas.canvasWidth);
                }
            }

            String params = CNewsViewApp.buildQuery(textBuffer.toString(), "UserMsg.aspx", true);

            textBuffer.setLength(0);
            textBuffer.append("http://");
            textBuffer.append(CNewsViewApp.serverHost);
            textBuffer.append("/Blog/UserMsg.aspx?");
            textBuffer.append(params);

            response = CNewsViewApp.downloader.download(textBuffer.toString());

            // Short replies are reported as in loadMessages; here a zero-length array would fail
            // on response[0] and be caught by the Throwable handler.
            if (response == null || response.length <= 1) {
                textBuffer.setLength(0);
                textBuffer.append(Messages.getMessage(39));
                textBuffer.append(". ");
                textBuffer.append(Messages.getMessage(88));
                textBuffer.append(": ");

                if (response != null) {
                    textBuffer.append(errorMessage(response[0]));
                }

                textBuffer.append(": ");
                if (response != null) {
                    textBuffer.append(response[0]);
                }

                if (detailScreen != null) {
                    detailScreen.setText(textBuffer.toString());
                }
                if (statusScreen != null) {
                    statusScreen.showText(textBuffer.toString());
                }
                return;
            }

            input = new DataInputStream(
                    new ByteArrayInputStream(
                            HttpDownloader.decode(response)));

            int count = input.readInt();

            if (count > 0) {
                String filename = input.readUTF();
                String contentType = input.readUTF();
                int size = input.readInt();

                Image image = null;

                if (size > 0) {
                    // Reuses the static attachmentData field that sendMessage reads; openCompose
                    // clears it before the next compose.
                    attachmentData = new byte[size];
                    input.read(attachmentData);

                    if (contentType.length() > 6 &&
                            contentType.substring(0, 5).equals("image") &&
                            detailScreen != null) {

                        // Bytes that are not a supported image format make createImage throw, and
                        // the Throwable handler then shows the error on the screen.
                        image = Image.createImage(
                                attachmentData,
                                0,
                                attachmentData.length);

                        if (image != null) {
                            detailScreen.setImage(image);
                        } else {
                            textBuffer.setLength(0);
                            textBuffer.append(filename);
                            textBuffer.append('\n');
                            textBuffer.append(contentType);
                            textBuffer.append('\n');
                            textBuffer.append(msg.fileSize);

                            detailScreen.setText(textBuffer.toString());
                        }
                    } else {
                        (new AttachmentHandler()).saveData(
                                display,
                                attachmentData,
                                filename,
                                listScreen);
                    }
                }
            }
        } catch (OutOfMemoryError oom) {
            if (detailScreen != null) {
                detailScreen.setText(Messages.getMessage(66));
            }
            if (statusScreen != null) {
                statusScreen.showText(Messages.getMessage(66));
            }
        } catch (Throwable error) {
            textBuffer.setLength(0);
            Messages.appendError(textBuffer, error);
            if (detailScreen != null) {
                detailScreen.setText(textBuffer.toString());
            }
            if (statusScreen != null) {
                statusScreen.showText(textBuffer.toString());
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    // Ignorar
                }
            }
        }
    }

    // Wrapper methods para chamadas assíncronas
    public static void loadInBackground() {
        // These public wrappers are what the Runnables call; each forwards to a synchronized
        // private method, so work from different threads still runs one request at a time.
        loadMessages();
    }

    /**
     * Exposes the shared scratch buffer, so any caller writing to it shares it with the methods
     * above.
     */
    public static StringBuffer getTextBuffer() {
        return textBuffer;
    }

    public static void deleteIdsAsync(String ids) {
        deleteIds(ids);
    }

    public static void hideIdsAsync(String ids) {
        hideIds(ids);
    }

    public static void sendAsync() {
        sendMessage();
    }

    public static void loadDetailAsync(PrivateMessage msg) {
        loadDetail(msg);
    }
}
