/*
 * Shows a header title and a list of text items, some with images, word-wrapped to the screen
 * width with a scrollbar on the right. Scroll positions are character offsets into all item texts
 * taken end to end: paint() works out where the next view should start, the down key pushes that
 * offset onto a stack and the up key pops it, so going back retraces the exact earlier views.
 * Fonts and colors are static and shared by all instances, set by setFontSize and loadColors.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextCanvas extends Canvas
{
    public boolean truncated; // scroll by whole pages instead of single lines
    private char line[]; // text line to view
    private char text[]; // header title
    private Vector items;
    private Stack scrollStack; // scroll offsets for each page
    private boolean hasMore; // content goes on below the screen
    private StringBuffer buffer; //String for paint
    /**
     * Filled by paint() and read by pushScroll(), so it reflects the last drawn frame.
     */
    private int scrollIndex; // первый символ, который не видно
    private static int bgColor;
    private static int textColor;
    private static int titleColor;
    private static int borderColor;
    private static int scrollTrackColor;
    private static int scrollThumbColor;
    private static int scrollBorderColor;
    private static int headerBgColor;
    private static int headerColor;
    private static int highlightColor;
    private static Font boldFont;
    private static Font bodyFont;

    public final void showNotify()
    {
        super.showNotify();

        try
        {
            // Applied every time the canvas is shown, so a changed setting takes effect; a device
            // that rejects the call keeps its current mode.
            setFullScreenMode(CNewsViewApp.fullScreen);
        }
        catch (Throwable throwable) {}
    }

    public final void setText(String s)
    {
        // Unescaped once here so paint() measures the characters that are actually drawn.
        text = TextUtils.unescapeText(s).toCharArray();
    }

    public ScrollTextCanvas()
    {
        truncated = false;
        items = new Vector();
        scrollStack = new Stack();
        hasMore = false;
        buffer = new StringBuffer();
        scrollIndex = 0;
    }

    public static void setFontSize(int size)
    {
        int face;
        int style;
        int fontSize;

        // 0 picks small, 1 medium and any other value large, with a bold header font of the same
        // size.
        if (size == 0)
        {
            face = Font.FACE_SYSTEM;
            style = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_SMALL;
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        else if (size == 1)
        {
            face = Font.FACE_SYSTEM;
            style = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_MEDIUM;
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        else
        {
            face = Font.FACE_SYSTEM;
            style = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_LARGE;
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }

        bodyFont = Font.getFont(face, style, fontSize);
    }

    public static void loadColors()
    {
        // Palette slots replace the defaults from the static initializer; until this runs those
        // defaults are used.
        bgColor = ThemePalette.getColor(1);
        textColor = ThemePalette.getColor(2);
        titleColor = ThemePalette.getColor(4);
        borderColor = ThemePalette.getColor(3);
        scrollTrackColor = ThemePalette.getColor(7);
        scrollThumbColor = ThemePalette.getColor(8);
        scrollBorderColor = ThemePalette.getColor(9);
        headerBgColor = ThemePalette.getColor(5);
        headerColor = ThemePalette.getColor(6);
        highlightColor = ThemePalette.getColor(10);
    }

    public final void clear()
    {
        // Emptying the stack returns the view to the top for new content.
        scrollStack.removeAllElements();
        items.removeAllElements();
        repaint();
    }

    public final void addItem(String s, int level)
    {
        items.addElement(new ScrollItem(s, level, (Image)null));
    }

    public final void addItemWithImage(String s, int level, Image image)
    {
        items.addElement(new ScrollItem(s, level, image));
    }

    public final void showText(String s)
    {
        clear();
        // Level 1 draws in the normal text color; only levels above 1 use the highlight color.
        addItem(s, 1);
        repaint();
    }

    public final String getFirstText()
    {
        if (items.size() > 0)
        {
            // The text is returned already unescaped.
            return ((ScrollItem)items.elementAt(0)).text;
        }
        else
        {
            return null;
        }
    }

    public final void paint(Graphics g)
    {
        try
        {
            // The clip size serves as the screen size for layout.
            int height = g.getClipHeight();
            int width = g.getClipWidth();
            int top = 0;
            int lastVisible = 0;
            int lineHeight = bodyFont.getHeight();
            boolean firstLineDone = false;
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);
            int y = 1;

            if (text != null)
            {
                g.drawImage(ImageFactory.createBackground(width, boldFont.getHeight() + 3, headerBgColor, headerColor), 0, 0, Graphics.TOP | Graphics.LEFT);
                int dotsWidth = boldFont.stringWidth("...");
                int titleLength;

                // Finds the longest title prefix that still leaves room for "..." plus an 8-pixel
                // margin; at least one character is kept.
                for (titleLength = 1; titleLength < text.length && boldFont.charsWidth(text, 0, titleLength) + dotsWidth + 8 <= width; titleLength++) {}

                buffer.setLength(0);
                buffer.append(text, 0, titleLength);

                if (titleLength < text.length)
                {
                    buffer.append("...");
                }

                g.setColor(titleColor);
                g.setFont(boldFont);

                // A languageIndex above 0 right-aligns the title and the body text.
                if (Messages.languageIndex > 0)
                {
                    g.drawString(buffer.toString(), width - 2, 1, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    g.drawString(buffer.toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
                }

                // top marks where the scrollbar starts, below the header.
                y = boldFont.getHeight() + 2;
                top = y;
            }

            y += 2;
            // The view starts at the offset on top of the stack, or at 0 when nothing has been
            // pushed.
            int scrollTop = scrollStack.empty() ? 0 : ((Integer)scrollStack.peek()).intValue();
            int pos = scrollTop;
            int total = 0;
            g.setFont(bodyFont);

            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++)
            {
                ScrollItem scrollitem = (ScrollItem)items.elementAt(itemIndex);
                line = scrollitem.text.toCharArray();
                int length = line.length;
                // total becomes the offset just past this item, and it keeps growing for skipped
                // items so the scrollbar knows the full length.
                total += length;

                // Items wholly before the view, and every item once the screen is full, are
                // skipped but still counted.
                if (scrollTop >= total || y > height)
                {
                    continue;
                }

                g.setColor(scrollitem.level > 1 ? highlightColor : textColor);

                // An image is drawn only when its item starts inside the view, not when the view
                // begins partway through the item; it is centered in the width left of the
                // scrollbar.
                if (scrollitem.image != null && scrollTop <= total - length)
                {
                    g.drawImage(scrollitem.image, (width - 4 - scrollitem.image.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
                    y += scrollitem.image.getHeight();
                }

                // Start within this item: scrollTop 120 on an item covering offsets 100 to 179
                // starts at character 20; later items start at 0.
                if ((pos = (scrollTop - total) + length) < 0)
                {
                    pos = 0;
                }

                int lineEnd = pos;
                int lineStart = pos;

                while (pos < length && y < height)
                {
                    int end;

                    // Skips leading spaces, then scans one word up to a space or line break,
                    // capped at 50 characters.
                    for (end = pos; end < length - 1 && line[end] == ' '; end++) {}

                    for (; end < length && line[end] != ' ' && line[end] != '\n' && line[end] != '\r' && end - pos < 50; end++) {}

                    if (end == length)
                    {
                        end--;
                    }

                    // the next word still fits: keep collecting the line
                    if (end < length - 1 && bodyFont.charsWidth(line, lineStart, end - lineStart + 1) < (width - 4 - 2) && line[end] == ' ')
                    {
                        lineEnd = end;
                        pos = end;
                        continue;
                    }

                    // The usable width is the clip width minus the 4-pixel scrollbar and a 2-pixel
                    // margin.
                    if (bodyFont.charsWidth(line, lineStart, end - lineStart) > (width - 4 - 2))
                    {
                        // a single word wider than the screen is cut
                        if (lineEnd == lineStart)
                        {
                            // Steps back one character at a time until the piece fits.
                            for (lineEnd = end; bodyFont.charsWidth(line, lineStart, lineEnd - lineStart + 1) > (width - 4 - 2); lineEnd--) {}
                        }
                    }
                    else
                    {
                        lineEnd = end;
                    }

                    // A line break at the end is not drawn.
                    if (line[lineEnd] == '\r' || line[lineEnd] == '\n')
                    {
                        lineEnd--;
                    }

                    if (Messages.languageIndex > 0)
                    {
                        g.drawChars(line, lineStart, lineEnd - lineStart + 1, width - 2 - 4, y, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        g.drawChars(line, lineStart, lineEnd - lineStart + 1, 2, y, Graphics.TOP | Graphics.LEFT);
                    }

                    y += lineHeight;

                    // The item's last character is reached; in line mode a one-line first item
                    // makes scrollIndex point to the next item.
                    if (lineEnd == length - 1)
                    {
                        if (!truncated && !firstLineDone)
                        {
                            firstLineDone = true;
                            scrollIndex = total;
                        }

                        break;
                    }

                    int next;
                    // Spaces after a wrap are not carried over to the next line.
                    for (next = lineEnd + 1; next < length - 1 && line[next] == ' '; next++) {}

                    lineEnd = next;
                    lineStart = next;
                    pos = next;

                    if (line[pos] == '\n' || line[pos] == '\r')
                    {
                        for (; pos < length && (line[pos] == '\n' || line[pos] == '\r'); pos++) {}

                        // Two line-break characters just before the new position, as in
                        // "Hello\n\nWorld", add a 5-pixel gap; a single CR LF pair also counts.
                        if (pos > 4 && pos < length && (line[pos - 2] == '\n' || line[pos - 2] == '\r') && (line[pos - 1] == '\n' || line[pos - 1] == '\r'))
                        {
                            y += 5;
                        }

                        lineEnd = pos;
                        lineStart = pos;
                    }

                    // In page mode scrollIndex tracks the end of the last line that fit, so the
                    // next view starts on the first hidden line; in line mode it is set once,
                    // after the first line.
                    if (truncated)
                    {
                        if (y < height)
                        {
                            scrollIndex = (total - length) + pos;
                        }
                        continue;
                    }

                    if (!firstLineDone)
                    {
                        firstLineDone = true;
                        scrollIndex = total - length + pos;
                    }
                }

                // Offset just past the last character handled for this item, used to size the
                // scrollbar thumb.
                lastVisible = (total - length) + pos;
            }

            // Down is allowed only when another line would not fit.
            hasMore = y + lineHeight > height;
            int visible = lastVisible - scrollTop;
            g.setColor(scrollTrackColor);
            g.fillRect(width - 4, top, 4, height - top);
            g.setColor(scrollBorderColor);
            g.drawRect(width - 4, top, 3, height - top - 1);

            // Thumb position and size are proportional: with 1000 characters and a view starting
            // at 250 that shows 300, a 200-pixel track gives a thumb at top + 50 that is 61 pixels
            // tall. With no items both total and visible are 0, so the thumb and its division are
            // skipped.
            if (visible < total)
            {
                g.setColor(scrollThumbColor);
                g.fillRect(width - 4, top + (scrollTop * (height - top)) / total, 4, ((visible * (height - top)) / total) + 1);
                g.setColor(scrollBorderColor);
                g.drawRect(width - 4, top + (scrollTop * (height - top)) / total, 3, (visible * (height - top)) / total);
            }

            g.setColor(borderColor);
            g.drawRect(0, 0, width - 1, height - 1);
            return;
        }
        catch (Throwable throwable1)
        {
            // Any error ends this frame's drawing without a message.
            return;
        }
    }

    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
        handleKey(keyCode);
    }

    private void handleKey(int keyCode)
    {
        int gameAction;
        // Up and down are checked as game actions first; key 0 opens the canvas menu.
        if ((gameAction = getGameAction(keyCode)) == Canvas.UP)
        {
            popScroll();
            return;
        }

        if (gameAction == Canvas.DOWN)
        {
            pushScroll();
            return;
        }

        if (keyCode == KEY_NUM0)
        {
            CNewsViewApp.showCanvasMenu(this);
        }
    }

    private void pushScroll()
    {
        if (hasMore)
        {
            // Pushes the offset computed by the last paint, so up can return to the current view.
            scrollStack.push(new Integer(scrollIndex));
            repaint();
        }
    }

    private void popScroll()
    {
        if (!scrollStack.empty())
        {
            scrollStack.pop();
            repaint();
        }
    }

    private static final class ScrollItem
    {
        public String text;
        public int level;
        public Image image;

        ScrollItem(String text, int level, Image image)
        {
            // Unescaped text is stored, so offsets count the characters that are shown.
            this.text = TextUtils.unescapeText(text);
            this.level = level;
            this.image = image;
        }
    }

    static 
    {
        // Defaults used until loadColors() and setFontSize() run.
        bgColor = 0xffffff;
        textColor = 0;
        titleColor = 0;
        borderColor = 255;
        scrollTrackColor = 8956671;
        scrollThumbColor = 4482696;
        scrollBorderColor = 128;
        headerBgColor = 8956671;
        headerColor = 0;
        highlightColor = 8912896;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
