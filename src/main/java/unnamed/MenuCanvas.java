/*
 * Shows groups of text items read from a binary stream, plus one extra page of fixed menu
 * captions, and turns key presses into changes of the selection. load fills groups and sets
 * groupIndex and itemIndex. paint reads them, moves firstVisible so the selected row stays on
 * screen, and counts the rows drawn into visible, which pageUp and pageDown then use as their
 * step. Left and right move through the groups and the menu page by way of the inMenu flag, while
 * up and down move within the current list and wrap around. Holding '#' toggles the shared
 * CNewsViewApp.keysLocked flag and holding '0' opens the application menu, with the timing spread
 * across keyPressed, keyRepeated and keyReleased.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom canvas for displaying and interacting with menu.
 */
public final class MenuCanvas extends Canvas {
    /**
     * Menu items captions.
     */
    private static String[] menuItems = {
        Messages.getMessage(22),
        Messages.getMessage(106),
        Messages.getMessage(5),
        Messages.getMessage(110),
        Messages.getMessage(119),
        Messages.getMessage(98),
    };

    /**
     * List of menu command codes.
     */
    private static Vector menuCommands = new Vector();

    /**
     * Select command.
     */
    public static Command selectCommand = new Command(Messages.getMessage(19), Command.ITEM, 1);

    /**
     * Canvas width.
     */
    public static int canvasWidth = 0;

    /**
     * Scrolling arrows images.
     */
    public Image leftArrowImage, rightArrowImage;

    /**
     * Flag - display menu or groups.
     */
    public boolean inMenu = false;

    /**
     * List of groups.
     */
    public CNewsViewApp.C_displayGroupArray groups[];

    /**
     * Index of current group.
     */
    public int groupIndex = -1;

    /**
     * Index of current item.
     */
    public int itemIndex = -1;

    /**
     * First visible item.
     */
    private int firstVisible = 0;

    /**
     * Visible items count.
     */
    private int visible;

    /**
     * Command listener.
     */
    private CommandListener cmd = null;

    /**
     * Text buffer.
     */
    public StringBuffer textBuffer = new StringBuffer();

    //---------------------------------------------------------------------------
    //COLORS
    private static int backgroundColor = 0xFFFFFF;
    /**
     * These defaults are 0xRRGGBB values passed to Graphics.setColor and stay in use until
     * loadColors replaces them from ThemePalette; they are static, so every instance paints with
     * the same set.
     */
    private static int textColor = 0x000000;
    private static int dimTextColor = 0x333333;
    private static int headerTextColor = 0x000000;
    /**
     * selectedBgColor fills the whole row of the selected item, and the selected row's text is
     * then drawn in selectedTextColor, or in selectedDimColor for items below the flag threshold.
     */
    private static int selectedBgColor = 0x0000FF;
    private static int selectedTextColor = 0xFFFFFF;
    private static int selectedDimColor = 0xCCCCCC;
    /**
     * barColor is the track colour for both the group bar along the top and the scroll bar on the
     * right; thumbColor and thumbBorderColor draw the moving part of each bar.
     */
    private static int barColor = 0x88AAFF;
    private static int thumbColor = 0x446688;
    private static int thumbBorderColor = 0x446688;
    private static int borderColor = 0x446688;
    /**
     * Both icon colours are passed to ImageFactory.createBackground, which builds the strip drawn
     * behind the title line.
     */
    private static int iconBgColor = 0x88AAFF;
    private static int iconColor = 0x000000;
    //---------------------------------------------------------------------------
    //FONTS
    private static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Each list row is listFont height plus 2 pixels; this row height drives scrolling, the count
     * of rows that fit and the scroll-bar size, so a font change alters all of them at the next
     * paint.
     */
    private static Font listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    //---------------------------------------------------------------------------

    /**
     * Create canvas object.
     */
    public MenuCanvas() {
        // The arrow images are optional: if loading fails the fields stay null, paint skips
        // drawing the arrows, and the title text starts at x = 2 with no arrow space.
        try {
            leftArrowImage = Image.createImage("/left.png");
            rightArrowImage = Image.createImage("/right.png");
        } catch (Throwable ex){}
    }

    /**
     * Times when the '#' and '0' keys were pressed.
     */
    private long hashPressTime = 0, zeroPressTime = 0;

    /**
     * Called when canvas is shown - to set fullscreen mode.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            // Any exception here is swallowed, so showing the canvas never fails because of the
            // screen-mode setting.
            setFullScreenMode(CNewsViewApp.fullScreen);
        } catch (Throwable ex){}
    }

    /**
     * Set menu items captions and codes.
     * @param menu bitmask of required menu items.
     */
    public static void buildMenu(int menu) {
        Vector vItems; //new vector with required menu items
        // Clearing the shared code list first keeps it aligned index for index with the menuItems
        // array rebuilt below.
        menuCommands.setSize(0);
        vItems = new Vector(7);

        // A zero mask is treated as 0xFF, which sets every bit from 0x02 to 0x40, so all six
        // entries are built.
        if (menu == 0)
            menu = 0xFF;

        // Each bit adds one caption and its fixed code, in this order; for example mask 0x0A adds
        // the entries for 0x02 and 0x08 with codes 0 and 2, so getSelectedMenuCode maps row 1 to
        // code 2. Bits 0x01 and 0x80 add nothing.
        if ((menu & 0x02) != 0) {
            vItems.addElement(Messages.getMessage(22));
            menuCommands.addElement(new Integer(0));
        }

        if ((menu & 0x04) != 0) {
            vItems.addElement(Messages.getMessage(106));
            menuCommands.addElement(new Integer(1));
        }

        if ((menu & 0x08) != 0) {
            vItems.addElement(Messages.getMessage(5));
            menuCommands.addElement(new Integer(2));
        }

        if ((menu & 0x10) != 0) {
            vItems.addElement(Messages.getMessage(110));
            menuCommands.addElement(new Integer(3));
        }

        if ((menu & 0x20) != 0) {
            vItems.addElement(Messages.getMessage(119));
            menuCommands.addElement(new Integer(4));
        }

        if ((menu & 0x40) != 0) {
            vItems.addElement(Messages.getMessage(98));
            menuCommands.addElement(new Integer(5));
        }

        //rewrite menu items captions to original array
        menuItems = new String[vItems.size()];
        // The menuItems array is replaced, not resized, so its length always equals the number of
        // codes in menuCommands.
        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = (String)vItems.elementAt(i);
        }
    }

    /**
     * Current message.
     */
    private String message;

    /**
     * Set message.
     */
    public final void setMessage(String msg) {
        // serviceRepaints makes the paint run before this method returns, so the new message
        // appears at once.
        message = msg;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Set font size.
     */
    public static void setFontSize(int size) {
        // Size 0 gives small fonts, 1 gives medium, and any other value gives large. The fonts are
        // static, so every instance uses the change at its next paint.
        if (size == 0) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        else
        if (size == 1) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        else {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
    }

    /**
     * Load colors from themes.
     */
    public static void loadColors() {
        // Thirteen palette slots are read, each tied to one screen role here, so changing a slot
        // number changes which theme colour that part of the screen uses.
        backgroundColor = ThemePalette.getColor(1);
        textColor = ThemePalette.getColor(2);
        headerTextColor = ThemePalette.getColor(4);
        selectedTextColor = ThemePalette.getColor(12);
        selectedBgColor = ThemePalette.getColor(13);
        barColor = ThemePalette.getColor(7);
        thumbColor = ThemePalette.getColor(8);
        thumbBorderColor = ThemePalette.getColor(9);
        borderColor = ThemePalette.getColor(3);
        iconBgColor = ThemePalette.getColor(5);
        iconColor = ThemePalette.getColor(6);
        dimTextColor = ThemePalette.getColor(14);
        selectedDimColor = ThemePalette.getColor(15);
    }

    /**
     * Dispose all groups
     */
    public final void clearGroups() {
        // Group and item entries are nulled before the array is dropped. Any exception during this
        // is ignored, because the fields are reset below in every case.
        try {
            if (groups != null) {
                for (int i = groups.length - 1; i >= 0; --i) {
                    for (int j = groups[i].items.length - 1; j >= 0; --j) {
                        groups[i].items[j] = null;
                    }
                    groups[i] = null;
                }
            }
        }
        catch (Throwable ex){}

        // Indices of -1 mean nothing is selected; the getters then return null or 0, and paint
        // shows the header and message instead of a list.
        groups = null;
        groupIndex = -1;
        itemIndex = -1;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Load groups from stream.
     */
    public final void load(InputStream inputStream) {
        int groupsLength, itemsLength;
        DataInputStream dataStream;

        // The stream holds, in DataInputStream big-endian format: a long timestamp and an int
        // group count; then for each group an int id, byte type, int value, UTF title and int item
        // count; then for each item an int id, byte flag and UTF text.
        try {
            dataStream = new DataInputStream(inputStream);
            CNewsViewApp.setDataTimestamp(dataStream.readLong());
            groupsLength = dataStream.readInt();

            // A negative count throws NegativeArraySizeException, and a short stream throws
            // EOFException; both reach the catch below.
            groups = new CNewsViewApp.C_displayGroupArray[groupsLength];
            for (int i = 0; i < groupsLength; ++i) {
                //Built groups list
                groups[i] = new CNewsViewApp.C_displayGroupArray();
                groups[i].groupId = dataStream.readInt();
                groups[i].groupType = dataStream.readByte();
                groups[i].groupValue = dataStream.readInt();
                groups[i].groupTitle = TextUtils.unescapeText(dataStream.readUTF());
                itemsLength = dataStream.readInt();
                groups[i].items = new CNewsViewApp.C_displayItemArray[itemsLength];
                for (int j = 0; j < itemsLength; ++j) {
                    //Build items list for current group
                    groups[i].items[j] = new CNewsViewApp.C_displayItemArray();
                    groups[i].items[j].itemId = dataStream.readInt();
                    groups[i].items[j].itemFlag = dataStream.readByte();
                    groups[i].items[j].itemText = TextUtils.unescapeText(dataStream.readUTF());
                }
            }

            // Selection starts at the first item of the first group. For one group with zero items
            // this gives groupIndex 0 and itemIndex -1, and for zero groups both stay -1.
            groupIndex = -1;
            itemIndex = -1;
            if (groupsLength > 0) {
                groupIndex = 0;
                if (groups[groupIndex].items.length > 0) {
                    itemIndex = 0;
                }
            }

            // Closing the DataInputStream also closes the stream it wraps, so the caller must not
            // read from inputStream afterwards.
            dataStream.close();
            this.repaint();
        } catch (Exception e) {
            // a stream cut off midway leaves no half-read groups behind
            clearGroups();
            // The error text goes into message, which paint shows only when there are no groups,
            // and clearGroups has just ensured that.
            StringBuffer err = new StringBuffer();
            Messages.appendError(err, e);
            message = err.toString();
            this.repaint();
        }
    }

    /**
     * Paint canvas.
     */
    public final void paint(Graphics g) {
        // Any exception during painting is swallowed, so the screen keeps whatever was drawn up to
        // that point.
        try {
            // The clip size is taken as the screen size, and canvasWidth publishes the last
            // painted width to other code.
            int Y = 0, W = g.getClipWidth(), H = g.getClipHeight();
            canvasWidth = W;
            g.setColor(backgroundColor);
            g.fillRect(0, 0, W, H);

            //Draw top bar background
            g.setColor(barColor);
            g.fillRect(0, Y, W, 4);

            //Get groups count and current group
            int grSize, itemSize;
            // While keys are locked, painting proceeds as if there were no groups, so the list is
            // hidden and the lock message is shown.
            if (groups != null && !CNewsViewApp.keysLocked) {
                grSize = groups.length;
                itemSize = groupIndex;
            }
            else {
                grSize = 0;
                itemSize = -1;
            }

            //Draw border of top bar
            g.setColor(thumbBorderColor);
            g.drawRect(0, Y, W - 1, 4 - 1);
            //Draw group position thumb
            if (grSize > 1) {
                g.setColor(thumbColor);
                // The thumb grows with the group position: with 5 groups and groupIndex 2, its
                // width is W * 2 / 4, half the screen, and at the last group it fills the bar.
                g.fillRect(0, Y, W * itemSize / (grSize - 1), 4);
                g.setColor(thumbBorderColor);
                g.drawRect(0, Y, W * itemSize / (grSize - 1) - 1, 4 - 1);
                //Move below the top bar
                Y += 4;
            }

            //Draw top title
            g.drawImage(ImageFactory.createBackground(W, 2 + titleFont.getHeight() + 2, iconBgColor, iconColor), 0, Y, Graphics.TOP | Graphics.LEFT);

            int leftX;
            // visible is counted again on every paint, so pageUp and pageDown always step by the
            // rows of the last frame drawn.
            visible = 0;

            // At this point itemSize holds groupIndex, or -1 when there are no groups or keys are
            // locked.
            if (grSize > 0 && itemSize > -1) {
                //Draw title
                g.setFont(titleFont);
                g.setColor(headerTextColor);

                Y += 2;
                leftX = 2;
                if (leftArrowImage != null) {
                    //Draw left arrow
                    g.drawImage(leftArrowImage, 2, Y + (titleFont.getHeight() - leftArrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    // Text starts 2 pixels after the arrow, and the same leftX margin is kept on
                    // the right side when the text is right-aligned.
                    leftX = 2 + leftArrowImage.getWidth() + 2;
                }

                //Draw menu caption or group caption and position
                if (inMenu) {
                    textBuffer.setLength(0);
                    textBuffer.append(Messages.getMessage(128));
                }
                else {
                    textBuffer.setLength(0);
                    textBuffer.append(groups[groupIndex].groupTitle);
                    textBuffer.append(' ');
                    textBuffer.append(Integer.toString(groupIndex + 1));
                    textBuffer.append('/');
                    textBuffer.append(Integer.toString(groups.length));

                    // The fit test keeps leftX free on both sides so that the title does not run
                    // under either arrow.
                    if (leftX * 2 + titleFont.stringWidth(textBuffer.toString()) > W) {
                        //String is too long
                        //cut it!
                        textBuffer.setLength(0);
                        textBuffer.append("...");
                        textBuffer.append(Integer.toString(groupIndex + 1));
                        textBuffer.append('/');
                        textBuffer.append(Integer.toString(groups.length));
                        char title[] = groups[groupIndex].groupTitle.toCharArray();
                        // Characters are dropped from the end one at a time until title plus
                        // "...n/m" fits under W. A long title in group 3 of 12 thus ends as a
                        // prefix followed by "...3/12".
                        int subLength = title.length;
                        //Shorten the title until it fits the screen width
                        while (subLength > 0 &&
                               (titleFont.charsWidth(title, 0, subLength) + titleFont.stringWidth(textBuffer.toString()) + leftX * 2 >= W)
                               ) --subLength;
                        // Inserting at index 0 puts the shortened title in front of the ellipsis
                        // and the position.
                        textBuffer.insert(0, groups[groupIndex].groupTitle.substring(0, subLength));
                    }
                }

                //Anchor for text
                if (Messages.languageIndex > 0)
                    g.drawString(textBuffer.toString(), W - leftX, Y, Graphics.TOP | Graphics.RIGHT);
                else
                    g.drawString(textBuffer.toString(), leftX, Y, Graphics.TOP | Graphics.LEFT);

                if (rightArrowImage != null) {
                    //Draw right arrow
                    int rightX = W - 2 - rightArrowImage.getWidth();
                    g.drawImage(rightArrowImage, rightX, Y + (titleFont.getHeight() - leftArrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }

                //Calculate Y position for text line
                Y = Y + (titleFont.getHeight() + 2);

                //Draw items
                boolean displayPositionBar = false;
                itemSize = 0;
                char[] itemText;

                //Check if full list can be displayed
                if (inMenu)
                    itemSize = menuItems.length;
                else
                    itemSize = groups[groupIndex].items.length;
                // Rows that fit equal the remaining height divided by the row height; for example,
                // 200 pixels left with 18-pixel rows fit 11 rows, so a list of 12 items shows the
                // side bar.
                displayPositionBar = ((H - Y) / (listFont.getHeight() + 2) < itemSize);

                //Scroll to selected item
                if (this.itemIndex > -1) {
                    g.setFont(listFont);
                    g.setColor(textColor);
                    // firstVisible scrolls up to the selection, or down until the selection is the
                    // last full row; for example, with 11 rows and itemIndex 15, firstVisible
                    // becomes 5.
                    if (firstVisible > itemIndex) {
                        firstVisible = itemIndex;
                    }
                    else if ((itemIndex - firstVisible) + 1 > (H - Y) / (listFont.getHeight() + 2)) {
                        firstVisible = itemIndex - (H - Y) / (listFont.getHeight() + 2) + 1;
                    }

                    for (int i = firstVisible; i < itemSize; ++i) {
                        //Read item text
                        if (inMenu) {
                            itemText = menuItems[i].toCharArray();
                            g.setColor(textColor);
                        }
                        else {
                            itemText = groups[groupIndex].items[i].itemText.toCharArray();
                            // Items whose flag is below CNewsViewApp.flagThreshold are drawn in
                            // the dim colour, and the selected-row branch below keeps this
                            // distinction.
                            if (groups[groupIndex].items[i].itemFlag < CNewsViewApp.flagThreshold) {
                                g.setColor(dimTextColor);
                            }
                            else
                                g.setColor(textColor);
                        }

                        //Draw items
                        textBuffer.setLength(0);
                        // The 4 extra pixels leave the text margin; text at exactly that width
                        // still fits without cutting.
                        if ((listFont.charsWidth(itemText, 0, itemText.length) + 4) > W) {
                            //Text is too long
                            //Cut it!
                            textBuffer.append("...");
                            // The ellipsis width includes the 4-pixel margin, and the loop stops
                            // only when the text plus the ellipsis is strictly narrower than W.
                            int ellipsisWidth = listFont.stringWidth(textBuffer.toString()) + 4;
                            int subLength = itemText.length;

                            //Do cutting in while loop
                            while (subLength > 0 &&
                                   (listFont.charsWidth(itemText, 0, subLength) + ellipsisWidth >= W)
                                  ) --subLength;
                            //Then insert text before the ellipsis
                            textBuffer.insert(0, new String(itemText, 0, subLength));
                        }
                        else
                        {
                            textBuffer.append(itemText);
                        }

                        // The text colour is set again after the background fill, because fillRect
                        // uses the current colour and would otherwise set the text colour too.
                        if (i == this.itemIndex)
                        {
                            g.setColor(selectedBgColor);
                            g.fillRect(0, Y, W, listFont.getHeight() + 2);
                            if (!(inMenu) && (groups[groupIndex].items[i].itemFlag < CNewsViewApp.flagThreshold))
                        		g.setColor(selectedDimColor);
                        	else
                        		g.setColor(selectedTextColor);
                        }

                        //Display item
                        if (Messages.languageIndex > 0)
                            g.drawString(textBuffer.toString(), W - 2 - 4, Y + 1, Graphics.TOP | Graphics.RIGHT);
                        else
                            g.drawString(textBuffer.toString(), 2, Y + 1, Graphics.TOP | Graphics.LEFT);

                        //Set Y position to next line
                        Y += (listFont.getHeight() + 2);
                        // A row whose bottom edge passes H is drawn but not counted, so visible
                        // counts only the rows that fit wholly on screen.
                        if (Y > H)
                            break;

                        visible++;
                    }

                    //If full list is too long to display - draw position bar
                    if (displayPositionBar) {
                        // The bar is 4 pixels wide at the right edge and starts below the top bar
                        // and title strip, whose height is title height plus 8.
                        int barX = W - 4;
                        Y = titleFont.getHeight() + 4 + 4;

                        //Draw positional bar background
                        g.setColor(barColor);
                        g.fillRect(barX, Y, 4, H - Y);

                        //Draw border of positional bar
                        g.setColor(thumbBorderColor);
                        g.drawRect(barX, Y, 4 - 1, H - Y - 1);

                        //Draw positional bar
                        g.setColor(thumbColor);
                        // The thumb offset is track * firstVisible / itemSize and its length is
                        // track * rowsThatFit / itemSize; for example, a 200-pixel track with 11
                        // rows, 44 items and firstVisible 22 gives offset 100 and length 50.
                        g.fillRect(barX, Y + (H - Y) * firstVisible / itemSize, 4,
                                   ((H - Y) * ((H - Y) / (listFont.getHeight() + 2))) / itemSize);

                        //Draw border of positional bar
                        g.setColor(thumbBorderColor);
                        g.drawRect(barX, Y + (H - Y) * firstVisible / itemSize, 4 - 1,
                                   ((H - Y) * ((H - Y) / (listFont.getHeight() + 2))) / itemSize - 1);
                    }
                }
            }
            else {
                //Draw header
                g.setFont(titleFont);
                g.setColor(headerTextColor);
                // This branch runs when there are no groups or keys are locked, and it shows a
                // fixed header with either the message or the lock notice under it.
                g.drawString(Messages.getMessage(2), 2, 2 + Y, Graphics.TOP | Graphics.LEFT);
                Y += 2;

                Y += (titleFont.getHeight() + 3);
                g.setFont(listFont);
                g.setColor(textColor);
                // The stored message is hidden while keys are locked, and the lock notice is shown
                // in its place.
                if (this.message != null && !CNewsViewApp.keysLocked) {
                    //Draw message if required
                    TextUtils.drawWrappedText(g, 2, Y, W - 2, H - Y, this.message.toCharArray(), listFont);
                }
                else if (CNewsViewApp.keysLocked) {
                    //keys are locked, say about this
                    TextUtils.drawWrappedText(g, 2, Y, W - 2, H - Y, Messages.getMessage(144).toCharArray(), listFont);
                }
            }

            // The outer border is drawn last, so it stays visible over every fill above.
            g.setColor(borderColor);
            g.drawRect(0, 0, W - 1, H - 1);
        } catch (Throwable ex){}
    }

    /**
     * Handle key pressing.
     */
    public final void keyPressed(int keyCode) {
        //remember when '#' was pressed
        if (keyCode == KEY_POUND) {
            // '#' is seen even while locked so that it can unlock. A press only records its time,
            // and the toggle happens once it has been held past 900 ms in keyRepeated or
            // keyReleased.
            hashPressTime = System.currentTimeMillis();
            return;
        }

        //handle key unless keys are locked
        if (!CNewsViewApp.keysLocked) {
            //remember when '0' was pressed
            if (keyCode == KEY_NUM0) {
                // '0' does nothing on press; keyReleased or keyRepeated later decides between a
                // short press and a long press.
                zeroPressTime = System.currentTimeMillis();
            }
            else {
                //no extended function - handle key
                handleKey(keyCode);
            }
        }
    }

    /**
     * Handle repeated key press.
     */
    public final void keyRepeated(int keyCode) {
        //long press of '#'
        if (keyCode == KEY_POUND) {
            // A hold longer than 900 ms toggles the lock. Resetting hashPressTime to 0 stops
            // keyReleased from toggling a second time for the same press.
            if (hashPressTime != 0 && System.currentTimeMillis() - hashPressTime > 900) {
                hashPressTime = 0;
                //lock/unlock keys
                CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
                this.repaint();
                return;
            }
        }
        else {
            //handle key unless keys are locked
            if (!CNewsViewApp.keysLocked) {
                // Repeats of any other key repeat its action, so holding UP or DOWN keeps moving
                // the selection.
                if (keyCode != KEY_NUM0) {
                    //no extended function - handle key
                    handleKey(keyCode);
                }
                else {
                    //long press of '0'
                    if (zeroPressTime != 0 && System.currentTimeMillis() - zeroPressTime > 900) {
                        // Clearing zeroPressTime stops keyReleased from also treating the same
                        // press as a short press.
                        zeroPressTime = 0;
                        CNewsViewApp.openMenu();
                    }
                }
            }
            else //reset '#' press time
            {
                // While locked, a repeat of any other key clears the '#' timestamp, so a pending
                // '#' hold no longer counts toward a toggle until '#' is pressed again.
                hashPressTime = 0;
            }
        }
    }

    /**
     * Handle key release.
     */
    public final void keyReleased(int keyCode) {
        //long press of '#'
        if (keyCode == KEY_POUND) {
            // Release after the 900 ms threshold also toggles, so the lock changes even when no
            // repeat event came after the threshold.
            if (hashPressTime != 0 && System.currentTimeMillis() - hashPressTime > 900) {
                hashPressTime = 0;
                //lock/unlock keys
                CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
                this.repaint();
                return;
            }
        }
        else
        {
            //handle key unless keys are locked
            if (!CNewsViewApp.keysLocked) {
                // A short '0' press goes to handleKey, which opens the canvas menu. A zero
                // timestamp means the press was already used up by a long press in keyRepeated, so
                // nothing happens.
                if (keyCode == KEY_NUM0) {
                    //long press of '0'
                    if (zeroPressTime != 0 && System.currentTimeMillis() - zeroPressTime > 900) {
                        zeroPressTime = 0;
                        CNewsViewApp.openMenu();
                    }
                    else if (zeroPressTime != 0) {
                        zeroPressTime = 0;
                        //handle key
                        handleKey(keyCode);
                    }
                }
            }
        }
    }

    /**
     * Handle user key press.
     */
    private void handleKey(int keyCode) {
        // Game actions are checked first, so any key the device maps to UP, DOWN, LEFT, RIGHT or
        // FIRE acts as that action; only keys with no such mapping reach the 3, 9 and 0 checks.
        int act = getGameAction(keyCode);
        if (act == Canvas.UP) {
            selectPrevious();
        }
        else
        if (act == Canvas.DOWN) {
            selectNext();
        }
        else
        if (act == Canvas.RIGHT) {
            nextGroup();
        }
        else
        if (act == Canvas.LEFT) {
            previousGroup();
        }
        else
        if (act == Canvas.FIRE) {
            // FIRE reports selectCommand to the listener only when a group and an item are
            // selected.
            if (groupIndex > -1 && itemIndex > -1) {
                if (cmd != null)
                    cmd.commandAction(selectCommand, this);
            }
        }
        else {
            if (keyCode == KEY_NUM3) {
                pageUp();
            }
            else
            if (keyCode == KEY_NUM9) {
                pageDown();
            }
            else
            if (keyCode == KEY_NUM0) {
                CNewsViewApp.showCanvasMenu(this);
            }
        }
    }

    /**
     * Set command listener.
     */
    public final void setCommandListener(CommandListener cmdListener) {
        // Displayable has no getter for its listener, so a copy is kept here for handleKey to
        // report FIRE.
        super.setCommandListener(cmdListener);
        this.cmd = cmdListener;
    }

    /**
     * Select next menu item.
     */
    private void selectNext() {
        // Moving past the last row wraps to the first; for example, in a 5-item list index 4
        // becomes 5 and then 0. An empty list stays at -1.
        if (groupIndex > -1) {
            itemIndex++;
            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            if (itemIndex == len) {
                itemIndex = (len > 0 ? 0 : -1);
            }
            this.repaint();
        }
    }

    /**
     * Scroll menu to next page.
     */
    private void pageDown() {
        if (groupIndex > -1) {
            // The jump uses the row count from the last paint and is clamped to the last item; for
            // example, itemIndex 3 with visible 10 and 8 items ends at 7.
            itemIndex += visible;
            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            if (itemIndex >= len) {
                itemIndex = len - 1;
            }
            this.repaint();
        }
    }

    /**
     * Select previous menu item.
     */
    private void selectPrevious() {
        if (groupIndex > -1) {
            // From the first row the selection wraps to the last, and in an empty list it stays at
            // len - 1, which is -1.
            itemIndex--;
            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            if (itemIndex < 0) {
                itemIndex = len - 1;
            }
            this.repaint();
        }
    }

    /**
     * Scroll menu to previous page.
     */
    private void pageUp() {
        if (groupIndex > -1) {
            // The jump is clamped to the first item, or to -1 when the list is empty.
            itemIndex -= visible;
            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            if (itemIndex < 0) {
                itemIndex = (len > 0 ? 0 : -1);
            }
            this.repaint();
        }
    }

    /**
     * Go to next group of items or to menu.
     */
    private void nextGroup() {
        // Right steps through groups 0 to n-1, then to the menu page (groupIndex stays n-1 with
        // inMenu true), then back to group 0. When there are no menu items, it goes straight from
        // the last group to group 0.
        if (groups != null && groups.length > 0) {
            groupIndex++;
            if (groupIndex == groups.length) {
                if (!inMenu && menuItems != null && menuItems.length > 0) {
                    inMenu = true;
                    groupIndex--;
                }
                else {
                    inMenu = false;
                    groupIndex = 0;
                }
            }
            // Each change of page selects its first row and resets scrolling to the top.
            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            itemIndex = (len > 0 ? 0 : -1);
            firstVisible = 0;
            this.repaint();
        }
    }

    /**
     * Go to previous group of items or to menu.
     */
    private void previousGroup() {
        if (groups != null && groups.length > 0) {
            // Left from group 0 goes to the menu page when there are menu items, and otherwise to
            // the last group. Left from the menu page always goes to the last group.
            groupIndex--;
            if (!inMenu) {
                if (groupIndex < 0) {
                    if (menuItems != null && menuItems.length > 0) {
                        inMenu = true;
                        groupIndex = groups.length - 1;
                    }
                    else {
                        inMenu = false;
                        groupIndex = groups.length - 1;
                    }
                }
            }
            else {
                inMenu = false;
                groupIndex = groups.length - 1;
            }

            int len = (inMenu ? menuItems.length : groups[groupIndex].items.length);
            itemIndex = (len > 0 ? 0 : -1);
            firstVisible = 0;
            this.repaint();
        }
    }

    //--------------------------------------------------------------------------
    //INTERFACE FUNCTIONS
    //--------------------------------------------------------------------------

    /**
     * Get currently selected item.
     */
    public final CNewsViewApp.C_displayItemArray getSelectedItem() {
        // Returns null when nothing is selected, for example after clearGroups or in an empty
        // group.
        if (groupIndex > -1 && itemIndex > -1)
            return groups[groupIndex].items[itemIndex];
        else
            return null;
    }

    /**
     * Get currently selected group type.
     */
    public final byte getGroupType() {
        // Returns 0 when no group is selected.
        if (groupIndex > -1)
            return groups[groupIndex].groupType;
        else
            return 0;
    }

    /**
     * Get currently selected group value.
     */
    public final int getGroupValue() {
        if (groupIndex > -1)
            return groups[groupIndex].groupValue;
        else
            return 0;
    }

    /**
     * Get currently selected group id.
     */
    public final int getGroupId() {
        if (groupIndex > -1)
            return groups[groupIndex].groupId;
        else
            return 0;
    }

    /**
     * Get menu code.
     */
    public final int getSelectedMenuCode() {
        // The menu row is mapped to the code chosen in buildMenu. When buildMenu has not run, the
        // row index is returned as is, which matches the codes 0 to 5 of the starting captions.
        // Returns -1 outside the menu page.
        if (inMenu) {
            if (menuCommands.size() > 0)
                return ((Integer)menuCommands.elementAt(itemIndex)).intValue();
            else
                return itemIndex;
        }
        else
            return -1;
    }
}
