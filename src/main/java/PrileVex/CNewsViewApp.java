/*
 * Runs a news reader: on start it reads stored settings and application properties, builds the
 * shared commands and screens, then fetches the channel groups on a background thread into the
 * channels view. Choosing a channel branches on the group type into a blog list, a shop purchase
 * or a paged news list, and a news item opens either as an image view or as an article. Every
 * command goes through commandAction, which hands it to runCommand at once or, when the sending
 * screen is not current, later through callSerially; canvas key actions arrive through onAction.
 * Worker threads get the app instance and read or replace its private state through the static
 * accessors that take it. Back navigation depends on the fields returnScreen, currentScreen and
 * inputReturn being set before the screen they lead back from is shown.
 */
package PrileVex;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ArticleCanvas;
import unnamed.BuyController;
import unnamed.CImageView;
import unnamed.CList;
import unnamed.FileUtil;
import unnamed.HttpDownloader;
import unnamed.KeepAliveTask;
import unnamed.MenuCanvas;
import unnamed.Messages;
import unnamed.NewsSearchForm;
import unnamed.PageListController;
import unnamed.PrivateMessages;
import unnamed.RecordCache;
import unnamed.RecordSettings;
import unnamed.RegistrationScreen;
import unnamed.ScrollTextCanvas;
import unnamed.ThemePalette;
import unnamed.TvGuideScreen;

/**
 * The MIDlet: starts the reader, holds the shared state and routes every command to its job.
 */
public final class CNewsViewApp extends MIDlet implements CommandListener, ActionCallback {
    /**
     * One group of the channels view; groupType is compared with BLOG_GROUP and SHOP_GROUP in
     * selectChannel, and startDownload gives every item of the group this same type.
     */
    public static final class C_displayGroupArray {
        public int groupId;
        public byte groupType;
        public int groupValue;
        public String groupTitle;
        public C_displayItemArray[] items;
    }

    /**
     * One channel entry; on selection itemId becomes channelId and itemText becomes the channel
     * title.
     */
    public static final class C_displayItemArray {
        public int itemId;
        public byte itemFlag;
        public String itemText;
    }

    /** Group types of the channels view that are not news (a news group's type is its db type). */
    public static final byte BLOG_GROUP = 5, SHOP_GROUP = 6;

    /**
     * While true, commandAction drops every command before any dispatch.
     */
    public static boolean keysLocked = false;
    /**
     * Static, so it is one flag shared by every canvas that showCanvasMenu toggles.
     */
    public static boolean fullScreen = false;
    public static boolean extrasEnabled = true;
    /**
     * Read from the "autoimg" setting at start and rewritten when the settings are saved.
     */
    public static boolean autoFetch = false;
    /**
     * Both this and insertSupported become true only when the FileUtil.listRoots probe in startApp
     * does not throw.
     */
    public static boolean fileSupport = false;
    public static boolean insertSupported = false;
    public static int defaultNewsPerPage = 10;
    public static byte defaultItemState = 1;
    public static byte flagThreshold = 1;
    /**
     * 102400 is 100 * 1024 bytes, which matches the "100K" label below.
     */
    public static int maxAttachmentSize = 102400;
    public static String maxAttachmentLabel = "100K";
    public static String sicCode;
    public static String appTitle;
    public static String serverHost;
    public static RecordSettings settings;
    /**
     * Set to a RecordCache in startApp; every server fetch goes through it and it is closed in
     * destroyApp.
     */
    public static HttpDownloader downloader;

    /**
     * Public so that other screens can add these commands and compare against them; the private
     * ones are handled only here.
     */
    public static Command cmdOpen, cmdExtras, cmdExtraList, cmdItemMenu, cmdPages, cmdChannels, cmdStop;
    private static Command cmdExit, cmdDownload, cmdSearch, cmdHide, cmdPost, cmdSort, cmdNextPage, cmdOk, cmdSave;

    /**
     * Set once in startApp; it guards against a second start and gives the static freeMemory
     * access to the image table.
     */
    private static CNewsViewApp instance;
    private static Display display;
    private static MenuCanvas channelsView;
    /**
     * Sent as UID in the channel-group query.
     */
    private static long uid;
    private static long dataTimestamp;
    /**
     * Counters behind nextNewsRequest and the others; each one only ever increases.
     */
    private static int newsRequest, articleRequest, blogRequest;

    private Timer timer;
    private ArticleCanvas newsListView;
    private CList blogListView;
    private ScrollTextCanvas articleView, blogPostView, statusCanvas, resultAlert;
    /**
     * returnScreen is where OK on resultAlert leads; currentScreen is where Back on statusCanvas
     * leads, and it is set just before statusCanvas is shown.
     */
    private Displayable returnScreen, currentScreen;
    /**
     * Indexed in step with newsListView.currentIndex, as currentItem relies on.
     */
    private NewsItem[] newsItems;
    private NewsItemType[] blogItems;
    private String articleText;
    private TextBox composeBox, inputBox;
    private Command inputCommand;
    private Displayable inputReturn;
    private Form settingsForm, progressForm;
    private DownloadProgressThread downloadThread;
    /**
     * Image bytes keyed by the item id as a decimal string; the image threads fill it,
     * showItemImage reads it and freeMemory clears it.
     */
    private Hashtable images = new Hashtable();
    /**
     * currentPage counts from 1; blogStart is an item offset that grows by the blogs-per-page
     * setting.
     */
    private int currentPage = 1, channelId, blogStart;
    private byte dbType;
    private String channelTitle, searchText;

    /**
     * MIDP can call startApp again after a pause, so the instance check makes the setup below run
     * only once. The text table is loaded before any Command is built with its labels, and the
     * settings store is created before the theme and host values are read from it.
     */
    protected void startApp() {
        if (instance == this) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        Messages.loadMessages();
        settings = new RecordSettings("NVSettings");
        // Stored numbers are parsed directly; the defaults are theme "1" and font size "0".
        ThemePalette.setCurrentTheme(Integer.parseInt(RecordSettings.getValue("theme", "1")));
        ThemePalette.applyTheme(Integer.parseInt(RecordSettings.getValue("fontsize", "0")));
        autoFetch = RecordSettings.getValue("autoimg", "0").equals("1");
        appTitle = getAppProperty("MIDlet-Name");
        sicCode = getAppProperty("NV-Sic");
        // A host saved by setHost takes precedence over the NV-Host application property.
        serverHost = RecordSettings.getValue("host", getAppProperty("NV-Host"));
        // The listing serves only as a probe: any Throwable, errors included, is swallowed and
        // leaves both file flags false.
        try {
            FileUtil.listRoots();
            fileSupport = insertSupported = true;
        } catch (Throwable e) {
        }
        downloader = new RecordCache();
        // Only an explicit "0" turns single-profile mode off; a missing property counts as on.
        RegistrationScreen.singleProfile = !"0".equals(getAppProperty("NV-SingleProfile"));
        String menu = getAppProperty("NV-Menu");
        // With no NV-Menu property, menu variant 0 is built.
        MenuCanvas.buildMenu(menu == null ? 0 : Integer.parseInt(menu));

        // The third argument is the MIDP priority, where a lower number is placed first among
        // commands of the same kind.
        cmdOpen = new Command(Messages.getMessage(8), Command.ITEM, 1);
        cmdExtras = new Command(Messages.getMessage(9), Command.SCREEN, 4);
        cmdExtraList = new Command(Messages.getMessage(10), Command.SCREEN, 5);
        cmdItemMenu = new Command(Messages.getMessage(11), Command.SCREEN, 6);
        cmdPages = new Command(Messages.getMessage(12), Command.SCREEN, 3);
        cmdChannels = new Command(Messages.getMessage(13), Command.BACK, 2);
        cmdStop = new Command(Messages.getMessage(14), Command.STOP, 1);
        cmdExit = new Command(Messages.getMessage(15), Command.EXIT, 9);
        cmdDownload = new Command(Messages.getMessage(16), Command.SCREEN, 3);
        cmdSearch = new Command(Messages.getMessage(17), Command.SCREEN, 3);
        cmdHide = new Command(Messages.getMessage(20), Command.SCREEN, 7);
        cmdPost = new Command(Messages.getMessage(21), Command.SCREEN, 3);
        cmdSort = new Command(Messages.getMessage(24), Command.SCREEN, 4);
        cmdNextPage = new Command(Messages.getMessage(25), Command.SCREEN, 2);
        cmdOk = new Command(Messages.getMessage(3), Command.OK, 1);
        cmdSave = new Command(Messages.getMessage(26), Command.OK, 1);

        // cmdPages and cmdExtraList are not added here; onNewsListLoaded adds them once a list has
        // arrived.
        channelsView = new MenuCanvas();
        channelsView.addCommand(MenuCanvas.selectCommand);
        channelsView.addCommand(cmdDownload);
        channelsView.addCommand(cmdExit);
        channelsView.setCommandListener(this);
        newsListView = new ArticleCanvas();
        newsListView.listener = this;
        newsListView.addCommand(cmdSearch);
        newsListView.addCommand(cmdHide);
        newsListView.setCommandListener(this);
        blogListView = new CList();
        blogListView.addCommand(cmdPost);
        blogListView.addCommand(cmdSort);
        blogListView.addCommand(cmdChannels);
        blogListView.setCommandListener(this);
        // resultAlert gets OK instead of Back, so runCommand can send it to returnScreen rather
        // than through the Back routing.
        articleView = newScreen(ArticleCanvas.backCommand);
        blogPostView = newScreen(ArticleCanvas.backCommand);
        statusCanvas = newScreen(ArticleCanvas.backCommand);
        resultAlert = newScreen(cmdOk);

        timer = new Timer();
        // KeepAliveTask first runs after 60 s and then every 60 s until destroyApp cancels the
        // timer.
        timer.schedule(new KeepAliveTask(), 60000L, 60000L);
        display.setCurrent(channelsView);
        reload();
    }

    /**
     * Builds a text screen with a single command, reporting to this listener.
     */
    private ScrollTextCanvas newScreen(Command command) {
        ScrollTextCanvas screen = new ScrollTextCanvas();
        screen.addCommand(command);
        screen.setCommandListener(this);
        return screen;
    }

    protected void pauseApp() {
    }

    /**
     * Called by runCommand before notifyDestroyed, as well as by the platform; it closes the
     * downloader and then stops the keep-alive timer.
     */
    protected void destroyApp(boolean unconditional) {
        downloader.onClose();
        timer.cancel();
    }

    /** Loads the channel groups (op 1) into the channels view. */
    public final void reload() {
        // Showing the view and clearing it happen on the calling thread; only the download and the
        // parsing run on the new thread.
        display.setCurrent(channelsView);
        // Switches the view out of menu mode so that it shows the groups about to be loaded.
        channelsView.inMenu = false;
        channelsView.clearGroups();
        channelsView.setMessage(Messages.getMessage(33) + "...");
        new Thread() {
            public void run() {
                // tse makes each URL distinct, and the query is signed with the key given here;
                // for example uid 0 gives "op=1&tse=<ms>&UID=0&sig=<hex>".
                String query = buildQuery("op=1&tse=" + System.currentTimeMillis() + "&UID=" + uid, "G87Data02.aspx", true);
                byte[] reply = downloader.download("http://" + serverHost + "/GData.aspx?" + query);
                // No reply is shown as a fetch error, and a one-byte reply is a status code turned
                // into text; any longer reply is decoded and parsed as group data.
                if (reply == null) {
                    channelsView.setMessage(Messages.getMessage(88) + ": " + Messages.getMessage(102));
                } else if (reply.length == 1) {
                    channelsView.setMessage(Messages.getMessage(88) + ": " + getStatusText(reply[0]));
                } else {
                    channelsView.load(new ByteArrayInputStream(HttpDownloader.decode(reply)));
                }
            }
        }.start();
    }

    /**
     * Persists the host under "host", the key startApp reads first.
     */
    public final void setHost(String host) {
        serverHost = host;
        settings.putValue("host", host);
    }

    public static Display getDisplay() {
        return display;
    }

    public static MenuCanvas getChannelsView() {
        return channelsView;
    }

    /**
     * These static accessors take the instance so that helper classes can read and replace its
     * private fields.
     */
    public static ArticleCanvas getNewsListView(CNewsViewApp app) {
        return app.newsListView;
    }

    public static CList getBlogListView(CNewsViewApp app) {
        return app.blogListView;
    }

    public static ScrollTextCanvas getArticleView(CNewsViewApp app) {
        return app.articleView;
    }

    public static ScrollTextCanvas getBlogPostView(CNewsViewApp app) {
        return app.blogPostView;
    }

    public static ScrollTextCanvas getStatusCanvas(CNewsViewApp app) {
        return app.statusCanvas;
    }

    public static ScrollTextCanvas getResultAlert(CNewsViewApp app) {
        return app.resultAlert;
    }

    public static NewsItem[] getNewsItems(CNewsViewApp app) {
        return app.newsItems;
    }

    public static void setNewsItems(CNewsViewApp app, NewsItem[] items) {
        app.newsItems = items;
    }

    public static NewsItemType[] getBlogItems(CNewsViewApp app) {
        return app.blogItems;
    }

    public static void setBlogItems(CNewsViewApp app, NewsItemType[] items) {
        app.blogItems = items;
    }

    public static String getArticleText(CNewsViewApp app) {
        return app.articleText;
    }

    public static void setArticleText(CNewsViewApp app, String text) {
        app.articleText = text;
    }

    public static void setComposeBox(CNewsViewApp app, TextBox box) {
        app.composeBox = box;
    }

    public static void setReturnScreen(CNewsViewApp app, Displayable screen) {
        app.returnScreen = screen;
    }

    public final Displayable getCurrentScreen() {
        return currentScreen;
    }

    public static int getCurrentPage(CNewsViewApp app) {
        return app.currentPage;
    }

    /**
     * The argument is not used; the value is 0 or 1, and cmdSort flips it with 1 minus the value.
     */
    public static int getSortMethod(CNewsViewApp app) {
        return Integer.parseInt(RecordSettings.getValue("SORTMETHOD", "0"));
    }

    public static boolean isFilterEnabled(CNewsViewApp app) {
        return RecordSettings.getValue("filter", "0").equals("1");
    }

    public static Command getNextPageCommand() {
        return cmdNextPage;
    }

    public static long getUid() {
        return uid;
    }

    public static void setUid(long value) {
        uid = value;
    }

    public static void setDataTimestamp(long timestamp) {
        dataTimestamp = timestamp;
    }

    /**
     * Pre-increments, so the first call returns 1 and currentNewsRequest then also returns 1.
     */
    public static int nextNewsRequest() {
        return ++newsRequest;
    }

    public static int currentNewsRequest() {
        return newsRequest;
    }

    public static int nextArticleRequest() {
        return ++articleRequest;
    }

    public static int currentArticleRequest() {
        return articleRequest;
    }

    public static int nextBlogRequest() {
        return ++blogRequest;
    }

    public static int currentBlogRequest() {
        return blogRequest;
    }

    /** Appends the signature of key and query when sign is set; the server checks it. */
    public static String buildQuery(String query, String key, boolean sign) {
        // An unsigned query is returned unchanged.
        if (!sign) {
            return query;
        }
        // The signature is String.hashCode of key plus query, printed by Integer.toHexString as an
        // unsigned 32-bit value, so a hash of -1 gives "ffffffff".
        return query + "&sig=" + Integer.toHexString((key + query).hashCode());
    }

    /** The server status texts, as the TV guide already spells them out. */
    public static String getStatusText(byte status) {
        return TvGuideScreen.statusText(status);
    }

    /**
     * Statuses 0 to 2 have their own texts; any other value gets text 68 followed by the number,
     * so 7 yields that text plus "7".
     */
    public static String getBlogStatusText(byte status) {
        switch (status) {
            case 0: return Messages.getMessage(46);
            case 1: return Messages.getMessage(48);
            case 2: return Messages.getMessage(52);
            default: return Messages.getMessage(68) + status;
        }
    }

    /**
     * Drops every cached image through the instance; calling it before startApp has run would
     * dereference a null instance.
     */
    public static void freeMemory() {
        instance.images.clear();
        System.gc();
    }

    /** Short '0': toggles full screen on the canvas, so its soft-key commands show again. */
    public static void showCanvasMenu(Canvas canvas) {
        // The flag is shared, so the next call on any canvas sets the opposite mode.
        fullScreen = !fullScreen;
        canvas.setFullScreenMode(fullScreen);
        canvas.repaint();
    }

    /** Long '0': back to the channels view. */
    public static void openMenu() {
        display.setCurrent(channelsView);
    }

    /**
     * Adding a command already present on a Displayable has no effect in MIDP, so repeated loads
     * do not duplicate these commands.
     */
    public static void onNewsListLoaded(CNewsViewApp app) {
        app.newsListView.addCommand(cmdPages);
        app.newsListView.addCommand(cmdExtraList);
        app.showItemImage();
    }

    /**
     * Passes the thumbnail ids, the list width and the shared image table to the fetching thread.
     */
    public static void startAutoFetch(CNewsViewApp app) {
        new ImageCacheThread(app, app.imageIds(), app.newsListView.getWidth(), app.images).start();
    }

    public static void onImageCacheLoaded(CNewsViewApp app) {
        app.showItemImage();
    }

    public static void onImagesLoaded(CNewsViewApp app) {
        app.showItemImage();
    }

    /**
     * Builds a comma-separated list of the ids of items that have a thumbnail: items 12 (with
     * thumb), 15 (without) and 20 (with) give "12,20"; with no items the result is "".
     */
    private String imageIds() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; newsItems != null && i < newsItems.length; i++) {
            if (newsItems[i].hasImageThumb()) {
                sb.append(sb.length() > 0 ? "," : "").append(newsItems[i].getId());
            }
        }
        return sb.toString();
    }

    private NewsItem currentItem() {
        int index = newsListView.currentIndex;
        // Returns null when no list is loaded or the index is outside it, for example -1.
        return newsItems != null && index > -1 && index < newsItems.length ? newsItems[index] : null;
    }

    /**
     * When the current item has no cached bytes, the lower image is set to null, which clears the
     * picture of the previously selected item.
     */
    private void showItemImage() {
        NewsItem item = currentItem();
        byte[] data = item == null ? null : (byte[])images.get(Long.toString(item.getId()));
        newsListView.setLowerImage(data == null ? null : Image.createImage(data, 0, data.length));
    }

    /**
     * The page and the search text are stored so that paging and cmdPages repeat the same search.
     */
    private void loadNews(int page, String search) {
        currentPage = page;
        searchText = search;
        display.setCurrent(newsListView);
        startShown(new NewsListThread(this, channelId, dbType, channelTitle, page, search, false));
    }

    /** Starts a thread that changes the commands of the screen just set once the emulator has shown it. */
    private static void startShown(final Thread thread) {
        // The thread is built by the caller but only started inside the serialized callback.
        display.callSerially(new Runnable() {
            public void run() {
                thread.start();
            }
        });
    }

    private void loadBlogs() {
        // The next-page command is removed before each load, so it is present only if it gets
        // added back after this load.
        blogListView.removeCommand(cmdNextPage);
        display.setCurrent(blogListView);
        // Loads blogs from offset blogStart, with the per-page count taken from the "blogperpage"
        // setting (default 12).
        startShown(new BlogListThread(this, channelId, blogStart, Integer.parseInt(RecordSettings.getValue("blogperpage", "12"))));
    }

    private void openItem(NewsItem item) {
        // An image gets a new view and its own empty table, so full-size pictures stay out of the
        // shared thumbnail table; an article reuses articleView with a title of the form
        // "channel/item".
        if (item.isImage()) {
            CImageView view = new CImageView();
            view.addCommand(ArticleCanvas.backCommand);
            view.addCommand(cmdChannels);
            view.setCommandListener(this);
            display.setCurrent(view);
            startShown(new ImageLoadThread(this, Long.toString(item.getId()), view, view.getWidth(), new Hashtable()));
        } else {
            display.setCurrent(articleView);
            startShown(new ReadArticleThread(this, item.getId(), channelTitle + "/" + item.title));
        }
    }

    /**
     * Records which command asked and which screen was current: Back from inputBox returns there,
     * and OK is dispatched in runCommand according to inputCommand. Input is limited to 8000
     * characters.
     */
    private void askText(Command purpose, String text, int constraints) {
        inputCommand = purpose;
        inputReturn = display.getCurrent();
        inputBox = new TextBox(purpose.getLabel(), text, 8000, constraints);
        inputBox.addCommand(cmdOk);
        inputBox.addCommand(ArticleCanvas.backCommand);
        inputBox.setCommandListener(this);
        display.setCurrent(inputBox);
    }

    private void selectChannel() {
        // In menu mode the selection is a menu code rather than a channel.
        if (channelsView.inMenu) {
            openMenuItem(channelsView.getSelectedMenuCode());
            return;
        }
        C_displayItemArray item = channelsView.getSelectedItem();
        if (item == null) {
            return;
        }
        channelId = item.itemId;
        channelTitle = item.itemText;
        dbType = channelsView.getGroupType();
        // Type 5 opens the blog list from offset 0, and type 6 hands the item to BuyController
        // without changing screens here; any other type is a news db type and loads page 1 with no
        // search.
        if (dbType == BLOG_GROUP) {
            blogStart = 0;
            blogListView.setTitle(channelTitle);
            loadBlogs();
        } else if (dbType == SHOP_GROUP) {
            new BuyController(display, item.itemId, item.itemText, channelsView.getGroupValue(), RegistrationScreen.userId).show();
        } else {
            newsListView.setTitle(channelTitle);
            loadNews(1, null);
        }
    }

    private void openMenuItem(int code) {
        // Set first so that Back on statusCanvas, after a message is sent from any of these
        // screens, returns to the channels view.
        currentScreen = channelsView;
        switch (code) {
            // Codes outside 0 to 5 fall through and do nothing.
            case 0:
                new PrivateMessages(this);
                PrivateMessages.showListScreen();
                break;
            case 1:
                new RegistrationScreen(display, channelsView);
                break;
            case 2:
                showSettings();
                break;
            case 3:
                new PageListController(this);
                PageListController.showScreen(null);
                break;
            case 4:
                new TvGuideScreen(this);
                // The channel canvas is shown only once a "TVCNLS" value has been saved.
                if (RecordSettings.getValue("TVCNLS", "").length() > 0) {
                    TvGuideScreen.showChannelCanvas();
                }
                break;
            case 5:
                // The compose box is created once and reused, so an unsent draft survives between
                // visits.
                if (composeBox == null) {
                    composeBox = new TextBox(Messages.getMessage(98), "", 1000, TextField.ANY);
                    composeBox.addCommand(cmdOk);
                    composeBox.addCommand(ArticleCanvas.backCommand);
                    composeBox.setCommandListener(this);
                }
                display.setCurrent(composeBox);
                break;
        }
    }

    private void startDownload() {
        // Nothing happens in menu mode or before the groups have loaded.
        C_displayGroupArray group = channelsView.groups == null || channelsView.inMenu ? null : channelsView.groups[channelsView.groupIndex];
        if (group == null) {
            return;
        }
        // Three parallel vectors of equal length, where index i describes item i of the group; the
        // gauge maximum is that count.
        Vector ids = new Vector(), types = new Vector(), titles = new Vector();
        for (int i = 0; i < group.items.length; i++) {
            ids.addElement(new Integer(group.items[i].itemId));
            types.addElement(new Byte(group.groupType));
            titles.addElement(group.items[i].itemText);
        }
        Gauge gauge = new Gauge(Messages.getMessage(33), false, ids.size(), 0);
        progressForm = new Form(group.groupTitle);
        progressForm.append(gauge);
        // cmdStop exists only on this form, so downloadThread is already set when it arrives.
        progressForm.addCommand(cmdStop);
        progressForm.setCommandListener(this);
        display.setCurrent(progressForm);
        downloadThread = new DownloadProgressThread(this, ids, types, titles, gauge, progressForm);
        downloadThread.start();
    }

    private void showSettings() {
        // The order of appended items is fixed: saveSettings reads items 0 to 7 in the order of
        // its key list and item 8 as the option flags.
        settingsForm = new Form(Messages.getMessage(5));
        // The theme is stored counting from 1, so it is shifted down to a choice index.
        settingsForm.append(choice(Messages.getMessage(30), ThemePalette.getSkinNames(), ThemePalette.getCurrentTheme() - 1));
        String[] sizes = { Messages.getMessage(34), Messages.getMessage(35), Messages.getMessage(36) };
        settingsForm.append(choice(Messages.getMessage(37), sizes, Integer.parseInt(RecordSettings.getValue("fontsize", "0"))));
        settingsForm.append(new TextField(Messages.getMessage(38), RecordSettings.getValue("newsperpage", Integer.toString(defaultNewsPerPage)), 3, TextField.NUMERIC));
        String[] formats = { "JPEG", "PNG" };
        // imgfmt defaults to "2", which selects index 1, "PNG".
        settingsForm.append(choice(Messages.getMessage(40), formats, Integer.parseInt(RecordSettings.getValue("imgfmt", "2")) - 1));
        settingsForm.append(new TextField(Messages.getMessage(45), RecordSettings.getValue("blogUser", ""), 50, TextField.ANY));
        settingsForm.append(new TextField(Messages.getMessage(41), RecordSettings.getValue("blogPass", ""), 50, TextField.PASSWORD));
        settingsForm.append(new TextField(Messages.getMessage(43), RecordSettings.getValue("blogperpage", "12"), 3, TextField.NUMERIC));
        settingsForm.append(new TextField(Messages.getMessage(44), RecordSettings.getValue("ADFLT", ""), 50, TextField.ANY));
        String[] flags = { Messages.getMessage(53), Messages.getMessage(54), Messages.getMessage(55) };
        ChoiceGroup options = new ChoiceGroup(Messages.getMessage(28), ChoiceGroup.MULTIPLE, flags, null);
        options.setSelectedIndex(0, RecordSettings.getValue("fulltext", "0").equals("1"));
        options.setSelectedIndex(1, isFilterEnabled(this));
        options.setSelectedIndex(2, autoFetch);
        settingsForm.append(options);
        // Shown for information only; saveSettings never reads it back.
        settingsForm.append(new StringItem(Messages.getMessage(57), RecordSettings.getValue("totalBytes", "0")));
        settingsForm.addCommand(cmdSave);
        settingsForm.addCommand(ArticleCanvas.backCommand);
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
    }

    /**
     * An out-of-range stored index falls back to the first choice; for example 5 with three names
     * selects 0.
     */
    private static ChoiceGroup choice(String label, String[] names, int selected) {
        ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, names, null);
        group.setSelectedIndex(selected >= 0 && selected < names.length ? selected : 0, true);
        return group;
    }

    private void saveSettings() {
        String[] keys = { "theme", "fontsize", "newsperpage", "imgfmt", "blogUser", "blogPass", "blogperpage", "ADFLT" };
        for (int i = 0; i < keys.length; i++) {
            Object item = settingsForm.get(i);
            // Choice indexes are stored plus 1, except the font size (i == 1), which stays
            // 0-based: theme index 0 is stored as "1", font index 2 as "2", PNG as "2". Text
            // fields are stored as typed.
            String value = item instanceof TextField ? ((TextField)item).getString()
                : Integer.toString(((ChoiceGroup)item).getSelectedIndex() + (i == 1 ? 0 : 1));
            settings.putValue(keys[i], value);
        }
        ChoiceGroup options = (ChoiceGroup)settingsForm.get(keys.length);
        settings.putValue("fulltext", options.isSelected(0) ? "1" : "0");
        settings.putValue("filter", options.isSelected(1) ? "1" : "0");
        settings.putValue("autoimg", options.isSelected(2) ? "1" : "0");
        // The cached flag and the theme are refreshed at once so the new values take effect
        // without a restart.
        autoFetch = options.isSelected(2);
        ThemePalette.setCurrentTheme(Integer.parseInt(RecordSettings.getValue("theme", "1")));
        ThemePalette.applyTheme(Integer.parseInt(RecordSettings.getValue("fontsize", "0")));
        settingsForm = null;
        display.setCurrent(channelsView);
    }

    public void commandAction(final Command c, final Displayable d) {
        // final parameters let the deferred Runnable below use them.
        if (keysLocked) {
            return;
        }
        // When d is not the current screen, for example when the command was picked from the
        // emulator's menu, running is deferred until pending display events are done.
        if (display.getCurrent() == d) {
            runCommand(c, d);
        } else { // chosen from the emulator's Menu, whose list stays current until d is shown again
            display.callSerially(new Runnable() {
                public void run() {
                    runCommand(c, d);
                }
            });
        }
    }

    private void runCommand(Command c, Displayable d) {
        // Read once before dispatch; commands that need an item are ignored when it is null and
        // fall through to the later checks.
        NewsItem item = currentItem();
        if (c == MenuCanvas.selectCommand) {
            selectChannel();
        } else if (c == cmdExit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == cmdDownload) {
            startDownload();
        } else if (c == cmdStop) {
            downloadThread.cancelled = true;
        } else if (c == cmdChannels) {
            display.setCurrent(channelsView);
        } else if (c == cmdOpen && item != null) {
            openItem(item);
        } else if (c == cmdExtraList) {
            // Fetches every thumbnail into the shared table; no view is passed.
            new ImageLoadThread(this, imageIds(), null, newsListView.getWidth(), images).start();
        } else if (c == cmdExtras && item != null) {
            new NewsSearchForm(display, item.getId()).showNewsList();
        } else if (c == cmdItemMenu && item != null) {
            new PrivateMessages(this, true).replyTo(item.author);
        } else if (c == cmdPages) {
            // The page prompt is prefilled with the current page number.
            askText(cmdPages, Integer.toString(currentPage), TextField.NUMERIC);
        } else if (c == cmdSearch) {
            askText(cmdSearch, "", TextField.ANY);
        } else if (c == cmdHide && item != null) {
            // Op 2 with the item id; currentScreen makes Back on the status screen return to the
            // list.
            currentScreen = newsListView;
            display.setCurrent(statusCanvas);
            new PostMessageThread(this, 2, Long.toString(item.getId())).start();
        } else if (c == cmdNextPage) {
            // The offset steps by the per-page count, for example 0, 12, 24.
            blogStart += Integer.parseInt(RecordSettings.getValue("blogperpage", "12"));
            loadBlogs();
        } else if (c == cmdSort) {
            // Flips the sort between 0 and 1 and reloads from offset 0.
            settings.putValue("SORTMETHOD", Integer.toString(1 - getSortMethod(this)));
            blogStart = 0;
            loadBlogs();
        } else if (c == cmdPost) {
            askText(cmdPost, "", TextField.ANY);
        } else if (c == cmdSave) {
            saveSettings();
        } else if (c == cmdOk && d == inputBox) {
            String text = inputBox.getString();
            if (inputCommand == cmdPost) {
                display.setCurrent(blogPostView);
                new BlogPostThread(this, text).start();
            } else if (inputCommand == cmdSearch) {
                // An empty search text still counts as a search, because "" is passed and not
                // null.
                loadNews(1, text);
            } else if (text.length() > 0) {
                // Empty page text is ignored, and the page is kept at 1 or more, so "0" loads page
                // 1.
                loadNews(Math.max(1, Integer.parseInt(text)), searchText);
            }
        } else if (c == cmdOk && d == composeBox) {
            currentScreen = channelsView;
            display.setCurrent(statusCanvas);
            // Op 1 posts the composed text; currentScreen makes Back return to the channels view.
            new PostMessageThread(this, 1, composeBox.getString()).start();
        } else if (c == cmdOk && d == resultAlert) {
            display.setCurrent(returnScreen);
        } else if (c == ArticleCanvas.backCommand) {
            // Blog post view returns to the blog list; article and image views return to the news
            // list; the input box returns to where askText was called; the status screen returns
            // to currentScreen; everything else returns to the channels view.
            display.setCurrent(d == blogPostView ? (Displayable)blogListView
                : d == articleView || d instanceof CImageView ? (Displayable)newsListView
                : d == inputBox ? inputReturn
                : d == statusCanvas ? currentScreen : channelsView);
        }
    }

    public void onAction(int code, Displayable target) {
        // Parsed on every action, so a new "newsperpage" value applies at once.
        int perPage = Integer.parseInt(RecordSettings.getValue("newsperpage", Integer.toString(defaultNewsPerPage)));
        if (code == 1) {
            showItemImage();
        } else if (code == 2 && newsItems != null && newsItems.length >= perPage) {
            loadNews(currentPage + 1, searchText);
        } else if (code == 3 && currentPage > 1) {
            loadNews(currentPage - 1, searchText);
        } else if (code == 5) {
            // Goes through commandAction so that the key lock and the current-screen check apply
            // here too.
            commandAction(cmdOpen, target);
        }
    }
}
