/*
 * Runs a two-step purchase flow for one topic. show() opens a form, and a worker thread fetches a
 * field description (op=1), which buildForm turns into text, numeric and choice items prefilled
 * from values saved per topic and field label. The buy command opens an ArticleCanvas, and another
 * thread rebuilds the request from the same stored reply and the form's items, saving what the
 * user entered, then lists the returned rows page by page. All flow state lives in static fields,
 * so a second controller overwrites the first one's state, and goBack ends the flow.
 */
package unnamed;

import PrileVex.ActionCallback;
import PrileVex.CNewsViewApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class BuyController implements CommandListener, ActionCallback
{
    private Display display;
    private Displayable previousScreen;

    /**
     * Shared between the worker threads and the UI callbacks; rebuilt by each show() and set to
     * null by goBack().
     */
    private static Form form;
    private static ArticleCanvas detailScreen;

    private static Command buyCommand;
    private static Command backCommand;

    private static String title;
    private static int page;
    /**
     * Blocks the next-page action: true while a page loads, kept true when the last page came back
     * shorter than a full page, and left true after a failed load.
     */
    private static boolean loading;
    private static int topicId;
    private static int categoryId;
    private static long userId;
    /**
     * Body of the op=1 reply, kept after buy() so buildRequestQuery can walk the same field list
     * that buildForm used and match each field to its form item.
     */
    private static byte[] response;

    public BuyController(Display display, int topicId, String title, int categoryId, long userId)
    {
        this.display = display;
        BuyController.title = title;
        BuyController.topicId = topicId;
        BuyController.categoryId = categoryId;
        BuyController.userId = userId;
        // Both commands are created per controller because goBack() sets the shared fields to
        // null.
        buyCommand = new Command(Messages.getMessage(3), Command.OK, 3);
        backCommand = new Command(Messages.getMessage(61), Command.BACK, 3);
    }

    public final void show()
    {
        // Remembered so goBack can return here from either the form or the detail canvas.
        previousScreen = display.getCurrent();
        form = new Form(title);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // The form is shown once the request has filled it, so the emulator gives its fields focus.
        startBuyAsync(topicId);
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == buyCommand)
        {
            if (s == form)
            {
                this.openDetail();
                return;
            }
        }
        else if (c == backCommand && (s == form || s == detailScreen))
        {
            // Back from the detail canvas returns to the screen that was current before the form,
            // not to the form.
            this.goBack();
            return;
        }
    }

    private void openDetail()
    {
        // A new canvas per purchase; it reports paging through onAction because its listener is
        // this controller, and page restarts at the first page.
        detailScreen = new ArticleCanvas();
        detailScreen.addCommand(backCommand);
        detailScreen.setCommandListener(this);
        detailScreen.listener = this;
        display.setCurrent(detailScreen);
        page = 0;
        startLoadAsync();
    }

    private void goBack()
    {
        // After this the instance has no display and the shared commands are null, so this
        // controller cannot be shown again and a new BuyController is needed.
        this.display.setCurrent(this.previousScreen);
        this.display = null;
        this.previousScreen = null;
        form = null;
        backCommand = null;
        buyCommand = null;
    }

    private static void startBuyAsync(int topicId)
    {
        (new Thread(new Runnable()
        {
            private final int buyId;

            {
                this.buyId = topicId;
            }

            public final void run()
            {
                BuyController.runBuy(buyId);
            }
        })).start();
    }

    /**
     * Runs off the UI thread. A first response byte of 0 means success. Any other value is an
     * error code that CNewsViewApp.getStatusText() turns into text.
     */
    private static void buy(int topicId)
    {
        StringBuffer stringBuffer = new StringBuffer();

        try
        {
            TextUtils.clearForm(form);
            stringBuffer.setLength(0);
            stringBuffer.append(Messages.getMessage(33));
            stringBuffer.append("...");
            // The loading text stays in the form until the reply arrives; the form is not yet the
            // current screen.
            form.append(stringBuffer.toString());
            stringBuffer.setLength(0);
            stringBuffer.append("http://");
            stringBuffer.append(CNewsViewApp.serverHost);
            stringBuffer.append("/Buy.aspx?op=1&tid=");
            stringBuffer.append(topicId);
            response = CNewsViewApp.downloader.fetch(stringBuffer.toString(), true);

            // An empty reply throws here and ends in the catch block, which shows the error in the
            // form.
            if (response[0] == 0)
            {
                TextUtils.clearForm(form);
                buildForm(topicId);
                // The buy command is added only after a zero status, so an error reply leaves only
                // the back command.
                form.addCommand(buyCommand);
                return;
            }

            TextUtils.clearForm(form);
            form.append(CNewsViewApp.getStatusText(response[0]));
        }
        catch (Throwable throwable)
        {
            stringBuffer.setLength(0);
            Messages.appendError(stringBuffer, throwable);
            TextUtils.clearForm(form);
            form.append(stringBuffer.toString());
            return;
        }
    }

    /**
     * Reply layout after the status byte: an int field count, then per field a type byte, a label,
     * a parameter name, and for types 6 and 7 an int choice count followed by that many choice
     * strings. Types 1, 2 and unknown ones add no item, which buildRequestQuery mirrors by not
     * advancing its item index.
     */
    private static void buildForm(int topicId)
    {
        DataInputStream dataInput = null;
        StringBuffer stringBuffer = new StringBuffer();
        ByteArrayInputStream byteStream = null;

        try
        {
            stringBuffer.setLength(0);
            byteStream = new ByteArrayInputStream(response);
            dataInput = new DataInputStream(byteStream);
            // Status byte, already checked by buy().
            dataInput.readByte();
            int count = dataInput.readInt();
            Item item;
            for (int index = 0; index < count; ++index)
            {
                item = null;
                byte type = dataInput.readByte();
                String label = dataInput.readUTF();
                // The parameter name; only buildRequestQuery uses it.
                dataInput.readUTF();

                switch (type)
                {
                    case 0:
                        // A label-only item with an empty value.
                        item = new StringItem(label, "");
                        break;

                    case 1:
                    case 2:
                    default:
                        break;

                    case 5:
                        // Free text up to 100 characters, prefilled with what was last sent for
                        // this label.
                        item = new TextField(label, getTemplateValue(stringBuffer, topicId, label), 100, TextField.ANY);
                        break;

                    case 4:
                    case 3:
                        // Digits only, up to 10 characters, prefilled the same way.
                        item = new TextField(label, getTemplateValue(stringBuffer, topicId, label), 10, TextField.NUMERIC);
                        break;

                    case 6:
                    case 7:
                        int choiceCount;
                        String choices[] = new String[choiceCount = dataInput.readInt()];
                        boolean flags[] = new boolean[choiceCount];

                        for (int choice = 0; choice < choices.length; ++choice)
                        {
                            choices[choice] = dataInput.readUTF();
                        }

                        // Type 7 allows several selections, type 6 exactly one.
                        item = new ChoiceGroup(label, type == 7 ? Choice.MULTIPLE : Choice.EXCLUSIVE, choices, null);
                        ((ChoiceGroup)item).setSelectedFlags(parseFlags(stringBuffer, topicId, label, flags));
                        break;
                }

                if (item != null)
                {
                    form.append(item);
                }
            }
        }
        catch (Throwable throwable)
        {
            // A malformed reply keeps the items already appended and adds the error text below
            // them.
            stringBuffer.setLength(0);
            stringBuffer.append(Messages.getMessage(88));
            stringBuffer.append(": ");
            stringBuffer.append(throwable.toString());
            form.append(stringBuffer.toString());
        }
        finally
        {
            try
            {
                // Close failures are ignored so they cannot replace the form content.
                dataInput.close();
            }
            catch (Throwable throwable1) {}
        }
    }

    /**
     * The key is "tpl", the topic id and the field label run together, so topic 12 and label "Qty"
     * give "tpl12Qty"; a missing entry yields an empty string. The shared buffer is cleared first,
     * so callers lose its old content.
     */
    private static String getTemplateValue(StringBuffer sb, int topicId, String fieldName)
    {
        sb.setLength(0);
        sb.append("tpl");
        sb.append(topicId);
        sb.append(fieldName);
        return RecordSettings.getValue(sb.toString(), "");
    }

    /**
     * Fills the given array from a saved tab-separated list: an entry of 1 sets true, and any
     * other number, a non-number or a missing entry sets false. With three choices and saved
     * entries 0, 1 and 7, the flags become false, true, false.
     */
    private static boolean[] parseFlags(StringBuffer sb, int topicId, String fieldName, boolean flags[])
    {
        Vector v = TextUtils.splitString(getTemplateValue(sb, topicId, fieldName), '\t');
        int len = flags.length;

        for (int i = 0; i < len; i++)
        {
            try
            {
                int value = Integer.parseInt((String)v.elementAt(i));
                boolean flg = value == 1;
                flags[i] = flg;
            }
            catch (Throwable thr)
            {
                flags[i] = false;
            }
        }

        return flags;
    }

    /**
     * Encodes each flag as 1 or 0 followed by a tab, so {true, false} becomes "1\t0\t", the form
     * parseFlags reads back. The string is taken before saveValue clears the same buffer, which
     * afterwards holds the storage key.
     */
    private static void saveFlags(StringBuffer sb, int topicId, String fieldName, boolean flags[])
    {
        sb.setLength(0);
        int count = flags.length;

        for (int i = 0; i < count; i++)
        {
            sb.append(flags[i] ? '1' : '0');
            sb.append('\t');
        }

        saveValue(sb, topicId, fieldName, sb.toString());
    }

    private static void saveValue(StringBuffer sb, int topicId, String fieldName, String value)
    {
        sb.setLength(0);
        sb.append("tpl");
        sb.append(topicId);
        sb.append(fieldName);
        CNewsViewApp.settings.putValue(sb.toString(), value);
    }

    private static void startLoadAsync()
    {
        (new Thread(new Runnable()
        {
            public final void run()
            {
                BuyController.runLoad();
            }
        })).start();
    }

    /**
     * Builds the op=2 query: five fixed parameters, then one name=value per field in the stored
     * reply, each passed to insertSorted and finally joined with '&'. The form must still hold the
     * items buildForm appended, in the same order, since each is fetched by position and cast by
     * field type. Every value the user entered is also saved as the next prefill.
     */
    private static String buildRequestQuery() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        StringBuffer fieldBuffer = new StringBuffer();
        SortedStringVector params = new SortedStringVector();
        ByteArrayInputStream inputStream = null;
        DataInputStream input = null;

        int perPage = Integer.parseInt(RecordSettings.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage)));
        sb.setLength(0);
        sb.append("c=");
        sb.append(perPage);
        params.insertSorted(sb.toString());
        sb.setLength(0);
        sb.append("cid=");
        sb.append(categoryId);
        params.insertSorted(sb.toString());
        params.insertSorted("op=2");
        sb.setLength(0);
        sb.append("s=");
        // Offset of the first row: with 10 per page and page 2 this gives s=20.
        sb.append(perPage * page);
        params.insertSorted(sb.toString());
        sb.setLength(0);
        sb.append("tid=");
        sb.append(topicId);
        params.insertSorted(sb.toString());
        inputStream = new ByteArrayInputStream(response);
        input = new DataInputStream(inputStream);
        input.readByte();
        int count = input.readInt();
        int itemIndex = 0;
        String key, value;
        byte type;
        Item item;
        ChoiceGroup choiceGroup;

        for (int field = 0; field < count; ++field)
        {
            key = null;
            value = null;
            type = input.readByte();
            key = input.readUTF();
            value = input.readUTF();
            sb.setLength(0);
            // The name comes from the reply; every field adds name=, even when no value follows.
            sb.append(value);
            sb.append('=');

            switch (type)
            {
                // Label-only fields send an empty value.
                case 0:
                    // the StringItem that buildForm() made for it
                    itemIndex++;
                    break;

                default:
                    break;

                case 3:
                case 4:
                    item = form.get(itemIndex++);
                    saveValue(fieldBuffer, topicId, key, ((TextField)item).getString());

                    long number;
                    try
                    {
                        number = Long.parseLong(((TextField)item).getString());
                    }
                    catch (Throwable throwable2)
                    {
                        number = 0L;
                    }

                    // Zero and text that does not parse both give an empty value, so "0" and "abc"
                    // both send just name=.
                    if (number != 0L)
                    {
                        sb.append(number);
                    }

                    break;

                case 5:
                    item = form.get(itemIndex++);
                    saveValue(fieldBuffer, topicId, key, ((TextField)item).getString());
                    sb.append(UrlEncoder.encode(((TextField)item).getString()));
                    break;

                case 2:
                case 1:
                    // Fields with no form item carry the user id.
                    sb.append(userId);
                    break;

                case 6:
                case 7:
                    int length;
                    boolean flags[] = new boolean[length = input.readInt()];
                    String choices[] = new String[length];
                    choiceGroup = (ChoiceGroup)form.get(itemIndex++);
                    // Choices are read below in reply order, which is the order buildForm gave the
                    // ChoiceGroup, so flags line up by index.
                    choiceGroup.getSelectedFlags(flags);
                    saveFlags(fieldBuffer, topicId, key, flags);
                    // saveFlags leaves the storage key in fieldBuffer, so it is cleared before the
                    // choices are joined.
                    fieldBuffer.setLength(0);

                    for (int choice = 0; choice < choices.length; ++choice)
                    {
                        choices[choice] = input.readUTF();

                        if (flags[choice])
                        {
                            fieldBuffer.append(choices[choice]);
                            fieldBuffer.append("::");
                        }
                    }

                    // Removes the trailing "::", so choices A and C selected give "A::C"; with
                    // nothing selected the buffer stays empty.
                    if (fieldBuffer.length() > 2)
                    {
                        fieldBuffer.setLength(fieldBuffer.length() - 2);
                    }

                    sb.append(UrlEncoder.encode(fieldBuffer.toString()));
                    break;
            }

            params.insertSorted(sb.toString());
        }

        input.close();
        int size = params.size();
        sb.setLength(0);

        for (int index = 0; index < size; ++index)
        {
            sb.append((String)params.elementAt(index));
            sb.append('&');
        }

        // Drops the final '&'; the five fixed parameters keep the list from being empty.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Synchronized so page loads started by quick key presses run one after another on the shared
     * canvas and page.
     */
    private static synchronized void loadList()
    {
        StringBuffer sb = new StringBuffer();
        DataInputStream input = null;

        try
        {
            // Set before the request so further next-page actions are ignored until this load
            // decides.
            loading = true;
            detailScreen.clearItems();
            detailScreen.setTitle(title);
            sb.setLength(0);
            sb.append(Messages.getMessage(33));
            sb.append("...");
            detailScreen.setMessage(sb.toString());
            String query = buildRequestQuery();
            sb.setLength(0);
            sb.append("http://");
            sb.append(CNewsViewApp.serverHost);
            sb.append("/Buy.aspx?");
            sb.append(CNewsViewApp.buildQuery(query, "G53Buy02.aspx", true));
            input = new DataInputStream(new ByteArrayInputStream(CNewsViewApp.downloader.fetch(sb.toString(), true)));
            byte code;
            // A zero code is followed by a row count, a column count, and per row an int, a title,
            // a subtitle and the column count minus three further strings.
            if ((code = input.readByte()) == 0)
            {
                int count = input.readInt();
                int fieldCount = input.readInt();
                // Fewer rows than a full page, such as 7 of 10, means there is no further page, so
                // next-page stays blocked.
                loading = count < Integer.parseInt(RecordSettings.getValue("newsperpage", Integer.toString(CNewsViewApp.defaultNewsPerPage)));

                for (int i = 0; i < count; i++)
                {
                    sb.setLength(0);
                    sb.append(input.readInt());
                    sb.append(' ');
                    sb.append(input.readUTF());
                    String subtitle;

                    // The heading reads "<number> <title>", with the subtitle on a second line
                    // only when it is not empty.
                    if ((subtitle = input.readUTF()) != null && subtitle.length() > 0)
                    {
                        sb.append('\n');
                        sb.append(subtitle);
                    }

                    String heading = sb.toString();
                    sb.setLength(0);

                    // With 5 columns each row has two extra strings, each ending in a newline; 3
                    // or fewer columns give an empty body.
                    for (int field = 3; field < fieldCount; field++)
                    {
                        sb.append(input.readUTF());
                        sb.append('\n');
                    }

                    detailScreen.addItem(heading, sb.toString());
                }

                detailScreen.bookmarkCount = page + 1;
            }
            else
            {
                detailScreen.clearItems();
                sb.setLength(0);

                // Code 2 shows its status text alone; other codes get the error prefix.
                if (code != 2)
                {
                    sb.append(Messages.getMessage(88));
                    sb.append(": ");
                }

                sb.append(CNewsViewApp.getStatusText(code));
                detailScreen.setMessage(sb.toString());
            }
        }
        catch (Throwable throwable)
        {
            sb.setLength(0);
            Messages.appendError(sb, throwable);
            detailScreen.clearItems();
            detailScreen.setMessage(sb.toString());
        }
        finally
        {
            try
            {
                input.close();
            }
            catch (Throwable throwable1) {}
        }
    }

    /**
     * Action 2 moves to the next page unless loading blocks it, and action 3 to the previous one
     * unless already on the first; any other action, or a blocked move, returns without reloading.
     */
    public final void onAction(int action, Displayable displayable)
    {
        switch (action)
        {
            case 2:
                if (!loading)
                {
                    page++;
                }
                else
                {
                    return;
                }
                break;

            case 3:
                if (page > 0)
                {
                    page--;
                }
                else
                {
                    return;
                }
                break;

            default:
                return;
        }

        startLoadAsync();
    }

    /**
     * Shows the form after buy() returns, whether it holds fields or an error message; it uses the
     * application's display rather than the instance one.
     */
    public static void runBuy(int topicId)
    {
        buy(topicId);
        CNewsViewApp.getDisplay().setCurrent(form);
    }

    public static void runLoad()
    {
        loadList();
    }
}
