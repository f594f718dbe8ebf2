/*
 * Full-screen selectable list with a gradient title bar, drawn by paint from two parallel vectors:
 * items holds the unescaped strings, and itemFlags holds one Byte per item. A flag below
 * CNewsViewApp.defaultItemState draws its row in dimmed colours. Up/down move the selection with
 * wrap-around, 3/9 page by the rows counted in the last paint, and FIRE sends selectCommand to the
 * command listener. Holding # for over 900 ms toggles the shared CNewsViewApp.keysLocked flag,
 * which hides the rows and blocks other keys. Holding 0 opens the app menu, while a short press of
 * 0 goes through handleGameAction to showCanvasMenu. Colours and fonts are static and shared by
 * every list.
 */
package unnamed;

import PrileVex.ActionCallback;
import PrileVex.CNewsViewApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CList extends Canvas {
  private static int backgroundColor = 0xffffff;
  private static int textColor = 0;
  private static int dimTextColor = 0x333333;
  private static int titleColor = 0;
  private static int selectionColor = 0xff;
  private static int selectedTextColor = 0xffffff;
  private static int selectedDimTextColor = 0xcccccc;
  private static int scrollTrackColor = 0x88aaff;
  private static int scrollThumbColor = 0x446688;
  private static int scrollBorderColor = 0x446688;
  private static int borderColor = 0x446688;
  private static int gradientStartColor = 0x88aaff;
  private static int gradientEndColor = 0x0;
  private static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private String titleText;
  public static Command selectCommand = new Command(Messages.getMessage(19), Command.SCREEN, 2);
  /**
   * Scratch buffer reused by paint to build the truncated title and row strings.
   */
  public StringBuffer textBuffer = new StringBuffer();
  public Vector items = new Vector();
  public Vector itemFlags = new Vector();
  /**
   * -1 means no selection; the first addFlaggedItem sets it to 0 and clear sets it back to -1.
   */
  public int selectedIndex = -1;
  /**
   * topIndex is the first row drawn, and paint moves it to keep the selection visible. visibleRows
   * counts the rows fully drawn by the last paint and is the page size for keys 3 and 9.
   */
  private int topIndex = 0;
  private int visibleRows = 0;
  /**
   * Press times of # and 0, or 0 when no press is pending; keyRepeated and keyReleased compare
   * them against 900 ms.
   */
  private long upKeyPressTime = 0;
  private long menuKeyPressTime = 0;

  private CommandListener commandListener = null;

  public final void showNotify() {
    super.showNotify();
    try {
      this.setFullScreenMode(CNewsViewApp.fullScreen);
    } catch (Throwable t) {
    }
  }
  private String emptyMessage;
  private ActionCallback listener;
  public final void setEmptyMessage(String _empty) {
    this.emptyMessage = TextUtils.unescapeText(_empty);
    this.repaint();
  }
  public final void setTitle(String _title) {
    titleText = TextUtils.unescapeText(_title);
    this.repaint();
  }
  /**
   * Out-of-range indexes are ignored, and the listener is not notified.
   */
  public final void setSelectedIndex(int _index) {
    if ((_index > -1) && (_index < this.items.size())) {
      this.selectedIndex = _index;
      this.repaint();
    }
  }
  public final int getCount() {
    return (this.items.size());
  }
  public final String getSelectedItem() {
    if ((this.selectedIndex >= 0) && (this.selectedIndex < this.items.size()))
      return ((String)this.items.elementAt(this.selectedIndex));
    return (null);
  }
  public final void clear() {
    // Both vectors shrink together so indexes stay paired. topIndex is kept as it is; the next
    // paint that has items pulls it back to the selection.
    this.items.setSize(0);
    this.itemFlags.setSize(0);
    this.selectedIndex = -1;
  }
  public final void addItem(String _item) {
    this.addFlaggedItem(_item, CNewsViewApp.defaultItemState);
  }
  public final void addFlaggedItem(String _item, byte _read) {
    this.items.addElement(TextUtils.unescapeText(_item));
    this.itemFlags.addElement(new Byte(_read));
    // The first item added becomes the selection.
    if ((this.selectedIndex == -1))
        this.selectedIndex = 0;
  }
  
  /**
   * The bold title font follows the same size choice as the item font.
   */
  public static void setFontSize(int sz) {
    int fontSize = Font.SIZE_SMALL;
    switch (sz) {
      case 0:
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontSize = Font.SIZE_SMALL;
        break;
      case 1:
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontSize = Font.SIZE_MEDIUM;
        break;
      default:
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontSize = Font.SIZE_LARGE;
        break;
    }
    itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
  }
  
  public static void loadColors() {
    backgroundColor = ThemePalette.getColor(1);
    textColor = ThemePalette.getColor(2);
    dimTextColor = ThemePalette.getColor(14);
    titleColor = ThemePalette.getColor(4);
    selectionColor = ThemePalette.getColor(13);
    selectedTextColor = ThemePalette.getColor(12);
    selectedDimTextColor = ThemePalette.getColor(15);
    scrollTrackColor = ThemePalette.getColor(7);
    scrollThumbColor = ThemePalette.getColor(8);
    scrollBorderColor = ThemePalette.getColor(9);
    borderColor = ThemePalette.getColor(3);
    gradientStartColor = ThemePalette.getColor(5);
    gradientEndColor = ThemePalette.getColor(6);
  }
  
  public final void paint(final Graphics g) {
    try {
    final int w = g.getClipWidth(), h = g.getClipHeight();
    // Row height is the font height plus 2 px, and y advances by this much per row.
    int itemHeight = itemFont.getHeight() + 2;
    int y = 0;
    // paint background and border
    g.setColor(backgroundColor);
    g.fillRect(0, 0, w, h);
    g.setColor(borderColor);
    g.drawRect(0, 0, w - 1, h - 1);
    g.drawImage(ImageFactory.createBackground(w, titleFont.getHeight() + 4, gradientStartColor, gradientEndColor), 0, 0, Graphics.TOP | Graphics.LEFT);
    // paint title
    if (titleText != null) {
      g.setFont(titleFont);
      g.setColor(titleColor);
      textBuffer.setLength(0);
      textBuffer.append(titleText);
      String title = textBuffer.toString();
      // If the title plus a 4 px margin is wider than the view, characters are cut from the end
      // until the text fits within w minus the width of "..." minus 4, and then "..." is appended.
      // With w 176 and a 12 px ellipsis, the text is cut to at most 160 px.
      if (titleFont.stringWidth(title) + 4 > w) {
        final int limit = w - titleFont.stringWidth("...") - 4;
        while (titleFont.stringWidth(title) > limit) {
          textBuffer.setLength(textBuffer.length() - 1);
          title = textBuffer.toString();
        }
        textBuffer.append("...");
        title = textBuffer.toString();
      }
      // A languageIndex above 0 right-aligns the title, and the rows below as well.
      if (Messages.languageIndex > 0)
        g.drawString(textBuffer.toString(), w - 2, 2, Graphics.RIGHT | Graphics.TOP);
      else
        g.drawString(textBuffer.toString(), 2, 2, Graphics.LEFT | Graphics.TOP);
    }
    // The list area starts below the title band: 2 px, the title font height, then 2 px.
    y +=  2 + titleFont.getHeight() + 2;
    // paint list data
    // - check if list is longer than view
    boolean needScroll = items.size() > (h - y) / (itemFont.getHeight() + 2);
    g.setFont(itemFont);
    g.setColor(textColor);
    // With items present and keys unlocked, topIndex is first adjusted so the selection is on
    // screen. With 12 rows per page, selecting index 20 while topIndex is 0 sets topIndex to 20 -
    // 12 + 1 = 9, which makes the selection the last row.
    if (items.size() > 0 && !CNewsViewApp.keysLocked)
    {
      //- make sure selected item is visible
      if (topIndex > selectedIndex)
        topIndex = selectedIndex;
      else
      if (selectedIndex - topIndex + 1 > (h - y) / (itemFont.getHeight() + 2))
        topIndex = selectedIndex - (h - y) / (itemFont.getHeight() + 2) + 1;
      //- paint data
      final int max = items.size();
      visibleRows = 0;
      for (int i = topIndex;  i < max; i++)
      {
        // 6 px are reserved on the right when the scrollbar shows, otherwise 2 px.
        final int limitW = needScroll ? (w - 6) : (w - 2);
        final StringBuffer tb = textBuffer;
        tb.setLength(0);
        tb.append((String)items.elementAt(i));
        // itemFlags must hold an entry for every item; addFlaggedItem and clear keep the two
        // vectors the same length.
        final byte read = ((Byte)itemFlags.elementAt(i)).byteValue();
        if (itemFont.stringWidth(tb.toString()) + 2 > limitW) {
          final int limit = limitW - itemFont.stringWidth("...") - 2;
          while (itemFont.stringWidth(tb.toString()) > limit)
            tb.setLength(tb.length() - 1);
          tb.append("...");
        }
        // The selected row gets a filled band and the selected colours, using the dim variants
        // when its flag is below the default state.
        if (i == selectedIndex) {
          g.setColor(selectionColor);
          g.fillRect(0, y, w, itemFont.getHeight() + 2);
          g.setColor(read < CNewsViewApp.defaultItemState ? selectedDimTextColor : selectedTextColor);
        } else
          g.setColor(read < CNewsViewApp.defaultItemState ? dimTextColor : textColor);
        if (Messages.languageIndex > 0)
          g.drawString(tb.toString(), limitW, y + 1, Graphics.RIGHT | Graphics.TOP);
        else
          g.drawString(tb.toString(), (needScroll ? 5 : 1) + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        y += itemHeight;
        // A row is counted only if its bottom edge stays within h. The loop stops after the first
        // row that goes past h, which is still drawn but clipped.
        if (y > h) break; else visibleRows++;
      }
      //- paint scrollbar
      if (needScroll)
      {
        // The scrollbar track starts at the same y as the list, 4 px plus the title height.
        y = 4 + titleFont.getHeight();
        g.setColor(scrollTrackColor);
        g.fillRect(w - 4, y, 4, h - y);
        g.setColor(scrollBorderColor);
        g.drawRect(w - 4, y, 3, h - y - 1);
        g.setColor(scrollThumbColor);
        // Thumb top and length scale by topIndex and rows per page over the item count. A 200 px
        // track with 40 items, topIndex 10 and 12 rows gives a thumb 50 px down and 60 px long.
        g.fillRect(w - 4, y + (h - y) * topIndex / items.size(), 4, (h - y) * ((h - y) / (itemFont.getHeight() + 2)) / items.size());
        g.setColor(scrollBorderColor);
        g.drawRect(w - 4, y + (h - y) * topIndex / items.size(), 3, (h - y) * ((h - y) / (itemFont.getHeight() + 2)) / items.size() - 1);
      }
    }
    // no data to display
    else if (emptyMessage != null && !CNewsViewApp.keysLocked)
    {
      TextUtils.drawWrappedText(g, 2, y, w - 2, h - y, emptyMessage.toCharArray(), itemFont);
    }
    // While locked, the lock message replaces the list content below the title.
    if (CNewsViewApp.keysLocked)
      TextUtils.drawWrappedText(g, 2, y, w - 2, h - y, Messages.getMessage(144).toCharArray(), itemFont);
    } catch (Throwable e) {
      System.out.println("Exception in CList.Paint: " + e.getMessage());
    }
  }

  /**
   * The # press is recorded before the lock check so that it can also unlock. A 0 press only
   * records its time and waits for a repeat or a release.
   */
  public final void keyPressed(final int keyCode) {
    if (keyCode == Canvas.KEY_POUND) {
      upKeyPressTime = System.currentTimeMillis();
      return;
    }
    if (CNewsViewApp.keysLocked)
      return;
    if (keyCode == Canvas.KEY_NUM0) {
      menuKeyPressTime = System.currentTimeMillis();
      return;
    }
    handleGameAction(keyCode);
  }
  /**
   * Holding # past 900 ms toggles the lock once. Zeroing upKeyPressTime keeps later repeats and
   * the release from toggling it again.
   */
  public final void keyRepeated(final int keyCode) {
    if (keyCode == Canvas.KEY_POUND)
    {
      if (upKeyPressTime != 0 && System.currentTimeMillis() - upKeyPressTime > 9 * 100) { // 900msec
        upKeyPressTime = 0;
        CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
        repaint();
      }
      return;
    }
    // While locked, any pending # or 0 press is dropped.
    if (CNewsViewApp.keysLocked) {
      menuKeyPressTime = upKeyPressTime = 0;
      return;
    }
    // Other keys repeat as ordinary moves.
    if (keyCode != Canvas.KEY_NUM0) {
      handleGameAction(keyCode);
      return;
    }
    if (menuKeyPressTime != 0 && System.currentTimeMillis() - menuKeyPressTime > 9 * 100) { // 900msec
      menuKeyPressTime = 0;
      CNewsViewApp.openMenu();
    }
  }
  /**
   * Release handles what no repeat event already did. A # held over 900 ms toggles the lock here.
   * A 0 released after 900 ms opens the menu, while an earlier release counts as a short press.
   */
  public final void keyReleased(final int keyCode) {
    if (keyCode == Canvas.KEY_POUND) {
      if (upKeyPressTime != 0 && System.currentTimeMillis() - upKeyPressTime > 9 * 100) { // 900msec
        upKeyPressTime = 0;
        CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
        repaint();
      }
      return;
    }
    if (CNewsViewApp.keysLocked || keyCode != Canvas.KEY_NUM0)
      return;
    if (menuKeyPressTime != 0 && System.currentTimeMillis() - menuKeyPressTime > 9 * 100) { // 900msec
      menuKeyPressTime = 0;
      CNewsViewApp.openMenu();
    } else if (menuKeyPressTime != 0) {
      menuKeyPressTime = 0;
      handleGameAction(keyCode);
    }
  }

  /**
   * Game actions are checked before the number keys, so a digit mapped to a direction acts as that
   * direction.
   */
  private void handleGameAction(final int keyCode) {
    final int act = getGameAction(keyCode);
    if (act == Canvas.UP) moveUp();
    else if (act == Canvas.DOWN) moveDown();
    else if (act == Canvas.FIRE) {
      // FIRE does nothing without a selection or a listener.
      if (selectedIndex > -1 && commandListener != null)
        commandListener.commandAction(selectCommand, this);
    } else if (keyCode == Canvas.KEY_NUM3) pageUp();
    else if (keyCode == Canvas.KEY_NUM9) pageDown();
    else if (keyCode == Canvas.KEY_NUM0) CNewsViewApp.showCanvasMenu(this);
  }

  /**
   * The listener is kept locally so that FIRE can call it directly.
   */
  public final void setCommandListener(CommandListener l) {
    super.setCommandListener(l);
    commandListener = l;
  }
  
  private void moveUp() {
    if (items.size() > 0) {
      // Wraps around: moving up from the first item selects the last.
      if (--selectedIndex < 0) selectedIndex = items.size() - 1;
      repaint();
      notifyListener();
    }
  }
  private void moveDown() {
    if (items.size() > 0) {
      // Moving down from the last item selects the first.
      if (++selectedIndex == items.size()) selectedIndex = 0;
      repaint();
      notifyListener();
    }
  }
  private void pageDown() {
    if (items.size() > 0) {
      // Pages by visibleRows from the last paint and clamps to the last item, e.g. 30 items,
      // selected index 25 and 10 rows give 29. Before the first paint visibleRows is 0, so the
      // selection stays put.
      selectedIndex += visibleRows;
      if (selectedIndex >= items.size()) selectedIndex = items.size() - 1;
      repaint();
      notifyListener();
    }
  }
  private void pageUp() {
    if (items.size() > 0) {
      selectedIndex -= visibleRows;
      if (selectedIndex < 0) selectedIndex = 0;
      repaint();
      notifyListener();
    }
  }

  /**
   * Passes code 1 and this list. It is called after every key-driven move, but not by
   * setSelectedIndex.
   */
  private void notifyListener() {
    if (listener != null)
      listener.onAction(1, this);
  }
}
