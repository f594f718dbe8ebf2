/*
 * Shows a list of articles one at a time, each made of an optional prefix, a summary and a body,
 * with an optional upper image drawn after the prefix and a lower image after the summary. Items
 * are added with addItem and chosen with selectItem or the left/right keys; currentIndex stays -1
 * while the list is empty, and the message screen is drawn instead. paint word-wraps the three
 * text parts in order, starting from the offset on top of pageMarks, and records in visibleEnd and
 * the image offsets where the next page begins. pageDown pushes those recorded values and pageUp
 * pops them, so paging relies on a paint having run first. Key handlers time presses of '#', '*'
 * and '0' to tell short presses from long ones, and pass most actions to the listener as numeric
 * codes.
 */
package unnamed;

import PrileVex.ActionCallback;
import PrileVex.CNewsViewApp;

import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArticleCanvas extends Canvas {
  public static Command backCommand = new Command(Messages.getMessage(61),
      Command.BACK, 3);

  /**
   * Receives numeric action codes together with this canvas; every call site skips it when it is
   * null.
   */
  public ActionCallback listener;
  /**
   * When positive, paint draws " #n" in the header and takes its width out of the space left for
   * the title.
   */
  public int bookmarkCount;
  /**
   * Chooses how paint records the next page start: true moves on by everything that fit on screen,
   * false by a single text line, or by one body-font line height inside an image.
   */
  public static boolean pagedMode = false;
  /**
   * Holds ArticleItem objects in display order.
   */
  private Vector items;
  /**
   * Index into items of the article on screen, or -1 when nothing is selected.
   */
  public int currentIndex;
  /**
   * Character offsets into the item counted as prefix, then summary, then body; the top is where
   * the current page starts and an empty stack means the start of the item.
   */
  private Stack pageMarks;
  /**
   * Pixel offsets into lowerImage, with the top giving the first visible row; while the top is
   * nonzero the summary is not drawn.
   */
  private Stack lowerMarks;
  /**
   * Pixel offsets into upperImage, used the same way as lowerMarks.
   */
  private Stack upperMarks;
  /**
   * Set by paint when the drawn text reaches the bottom of the screen; pageDown does nothing while
   * it is false.
   */
  private boolean overflow = false;
  private boolean showLeftIcon = true;
  private boolean showRightIcon = true;
  /**
   * Size of the last painted clip, which all layout in paint uses as the screen size.
   */
  public int clipHeight = 0;
  public int clipWidth = 0;
  /**
   * Text drawn when no item is selected.
   */
  private String message;
  public String title;
  /**
   * These defaults apply until loadColors replaces them from ThemePalette.
   */
  private static int backgroundColor = 0xFFFFFF;
  private static int headerColor = 0x88AAFF;
  private static int progressColor = 0x446688;
  private static int titleColor = 0;
  private static int highlightColor = 0xFF;
  private static int bodyTextColor = 0;
  private static int borderColor = 0xFF;
  private static int progressBorderColor = 0x80;
  private static int gradientStartColor = 0x88AAFF;
  private static int gradientEndColor = 0;
  /**
   * The fonts are static, so a call to setFontSize changes them for every instance.
   */
  private static Font titleFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static Font statusFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static Font bodyFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Image leftArrow = null;
  public Image rightArrow = null;
  /**
   * Scratch buffer that paint reuses for the header text and for copying the prefix and summary,
   * so its contents change on every paint.
   */
  public StringBuffer statusText = new StringBuffer();
  private Image lowerImage = null;
  private Image upperImage = null;
  /**
   * Turned on and off by a short press of '*'; while it is on, the header starts with the time and
   * a RefreshThread repaints every second.
   */
  private static boolean autoScroll = false;
  /**
   * Flipped about once a second by a running RefreshThread.
   */
  private static boolean refreshEnabled = true;
  private static RefreshThread refreshThread = null;
  /**
   * Offset in the same units as pageMarks where the next page should begin, written by paint and
   * pushed by pageDown.
   */
  private int visibleEnd = 0;
  /**
   * Pixel offsets into the lower and upper images for the next page, written by paint and pushed
   * by pageDown.
   */
  private int lowerImageOffset = 0;
  private int upperImageOffset = 0;
  /**
   * Times when '#', '*' and '0' were pressed; zero means no press is pending, so clearing a time
   * makes a long-press action fire only once per hold.
   */
  private long hashKeyTime = 0;
  private long starKeyTime = 0;
  private long zeroKeyTime = 0;

  /**
   * Applies the application-wide full-screen setting each time the canvas is shown; the catch
   * ignores any failure of that call.
   */
  public final void showNotify() {
    super.showNotify();
    try {
      setFullScreenMode(CNewsViewApp.fullScreen);
    } catch (Throwable t) {
    }
  }

  /**
   * Selects an item, tells the listener, and starts it at its first page.
   */
  public final void selectItem(int index) {
    try {
      // Any out-of-range index falls back to the last item: with 5 items, both 7 and -1 give 4,
      // and with no items the result is -1.
      currentIndex = index > -1 && index < items.size() ? index
          : items.size() - 1;

      if (listener != null) {
        listener.onAction(1, this);
      }

      // Old page marks describe the previous item's layout, so all three stacks and both image
      // offsets are reset.
      pageMarks.setSize(0);
      lowerMarks.setSize(0);
      upperMarks.setSize(0);
      lowerImageOffset = 0;
      upperImageOffset = 0;
      repaint();
    } catch (Throwable t) {
    }
  }

  public final void setMessage(String message) {
    this.message = message;
    repaint();
  }

  public final void setTitle(String title) {
    this.title = title;
    repaint();
  }

  /**
   * Replaces the lower image and clears every paging stack, because the old marks were measured
   * against the previous layout.
   */
  public final void setLowerImage(Image image) {
    lowerImage = image;
    upperMarks.setSize(0);
    pageMarks.setSize(0);
    lowerMarks.setSize(0);
    repaint();
  }

  /**
   * Same as setLowerImage, for the image drawn after the prefix.
   */
  public final void setUpperImage(Image image) {
    upperImage = image;
    upperMarks.setSize(0);
    pageMarks.setSize(0);
    lowerMarks.setSize(0);
    repaint();
  }

  public ArticleCanvas() {
    items = new Vector();
    pageMarks = new Stack();
    lowerMarks = new Stack();
    upperMarks = new Stack();
    // -1 marks the empty list; addItem selects index 0 when the first item arrives.
    currentIndex = -1;

    try {
      // Arrow icons come from application resources, and a failed load leaves them null.
      leftArrow = Image.createImage("/left.png");
      rightArrow = Image.createImage("/right.png");
    } catch (Throwable t) {
    }
  }

  // 0 = small, 1 = medium, anything else = large
  public static void setFontSize(int fontSize) {
    // Size 0 picks small fonts, 1 medium, and any other value large.
    if (fontSize == 0) {
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
          Font.SIZE_SMALL);
      statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
          Font.SIZE_SMALL);
      bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL);
    } else {
      if (fontSize == 1) {
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);
        statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
      } else {
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);
        statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_LARGE);
      }
    }
  }

  /**
   * Reads the theme colours from fixed ThemePalette slots; the new colours show only once the
   * canvas is repainted.
   */
  public static void loadColors() {
    backgroundColor = ThemePalette.getColor(1);
    headerColor = ThemePalette.getColor(7);
    progressColor = ThemePalette.getColor(8);
    titleColor = ThemePalette.getColor(4);
    highlightColor = ThemePalette.getColor(11);
    bodyTextColor = ThemePalette.getColor(2);
    borderColor = ThemePalette.getColor(3);
    progressBorderColor = ThemePalette.getColor(9);
    gradientStartColor = ThemePalette.getColor(5);
    gradientEndColor = ThemePalette.getColor(6);
  }

  /**
   * Draws either the current item, with header, text, images and scroll bar, or the message
   * screen, then a border on every paint.
   */
  public final void paint(Graphics g) {
    try {
      clipHeight = g.getClipHeight();
      clipWidth = g.getClipWidth();
      int lastDisplayedOffset = 0;
      int prefixLength = 0;
      boolean firstItemFound = false;
      // Cleared on every paint and set again only once the body text has been laid out.
      overflow = false;

      g.setColor(backgroundColor);
      g.fillRect(0, 0, clipWidth, clipHeight);

      g.setColor(headerColor);
      g.fillRect(0, 0, clipWidth, 4);

      // The item view is used only when an item is selected and keys are unlocked; otherwise the
      // message branch runs, and when message is null only the background and border are drawn.
      if (currentIndex > -1 && !CNewsViewApp.keysLocked) {
        g.setColor(progressBorderColor);
        g.drawRect(0, 0, clipWidth - 1, 3);
        // The progress bar grows in proportion to the index: 240 pixels wide, item 2 of 5 gives
        // 240*2/4 = 120 pixels. The size check keeps a single item from dividing by zero.
        if (items.size() > 1) {
          g.setColor(progressColor);
          g.fillRect(0, 0, clipWidth * currentIndex / (items.size() - 1), 4);
          g.setColor(progressBorderColor);
          g.drawRect(0, 0, clipWidth * currentIndex / (items.size() - 1) - 1, 3);
        }

        ArticleItem item = (ArticleItem) items.elementAt(currentIndex);

        // Gradient band for the title row, placed just under the 4-pixel progress strip.
        g.drawImage(ImageFactory.createBackground(clipWidth, 3 + titleFont.getHeight(),
            gradientStartColor, gradientEndColor), 1, 4, Graphics.TOP | Graphics.LEFT);

        if (rightArrow != null && showRightIcon) {
          int rightX = clipWidth - rightArrow.getWidth();
          g.drawImage(rightArrow, rightX, 5
              + (titleFont.getHeight() - leftArrow.getHeight()) / 2,
              Graphics.TOP | Graphics.LEFT);
        }

        // Title text starts after the left arrow when it is drawn, or 2 pixels in when it is not.
        int xPadding = 2;
        if (leftArrow != null && showLeftIcon) {
          g.drawImage(leftArrow, 2, 5 + (titleFont.getHeight() - leftArrow.getHeight()) / 2,
              Graphics.TOP | Graphics.LEFT);
          xPadding = 2 + leftArrow.getWidth();
        }

        g.setColor(titleColor);
        g.setFont(titleFont);
        statusText.setLength(0);

        // Auto scroll puts a zero-padded clock first, so 9:05 becomes "09:05 ".
        if (autoScroll) {
          Calendar c = Calendar.getInstance();
          int hour = c.get(Calendar.HOUR_OF_DAY);
          if (hour < 10) {
            statusText.append('0');
          }
          statusText.append(hour);
          statusText.append(':');

          int minute = c.get(Calendar.MINUTE);
          if (minute < 10) {
            statusText.append('0');
          }
          statusText.append(minute);
          statusText.append(' ');
        }

        // Position counter such as "3/12" for the fourth of twelve items.
        statusText.append(currentIndex + 1);
        statusText.append('/');
        statusText.append(items.size());

        // The title goes in front of the counter. The space it may use is the width left after the
        // ellipsis, the counter, 2 pixels, the arrows and the bookmark tag.
        if (title != null) {
          int ellipsisWidth = titleFont.stringWidth("...");
          int available = clipWidth - ellipsisWidth
              - titleFont.stringWidth(statusText.toString()) - 2;
          if (showLeftIcon && leftArrow != null) {
            available -= leftArrow.getWidth();
          }
          if (showRightIcon && rightArrow != null) {
            available -= rightArrow.getWidth();
          }
          if (bookmarkCount > 0) {
            available -= statusFont.stringWidth(" #" + bookmarkCount);
          }
          // Too long a title is cut one character at a time until its width is below the limit,
          // then "..." is inserted straight after it, giving for example "Breaking ne...3/12"; a
          // title that fits gets a space instead, as in "News 3/12".
          if (titleFont.stringWidth(title) > available) {
            char[] titleChars = title.toCharArray();
            int count;
            for (count = title.length(); count > 0
                && titleFont.charsWidth(titleChars, 0, count) >= available; count--) {
            }
            statusText.insert(0, new String(titleChars, 0, count));
            statusText.insert(count, "...");
          } else {
            statusText.insert(0, title);
            statusText.insert(title.length(), ' ');
          }
        }

        // When Messages.languageIndex is positive, text is anchored at the right edge instead of
        // the left, here and for every text line below.
        if (Messages.languageIndex > 0) {
          g.drawString(statusText.toString(), clipWidth - xPadding, 5,
              Graphics.TOP | Graphics.RIGHT);
        } else {
          g.drawString(statusText.toString(), xPadding,
              5, Graphics.TOP | Graphics.LEFT);
        }

        // Bookmark tag sits just left of the right arrow, or 2 pixels from the right edge without
        // it.
        if (bookmarkCount > 0) {
          int bookmarkX = clipWidth - statusFont.stringWidth(" #" + bookmarkCount) - 2;
          if (showRightIcon && rightArrow != null) {
            bookmarkX -= rightArrow.getWidth();
          }
          if (Messages.languageIndex > 0) {
            g.drawString(" #" + bookmarkCount, clipWidth - bookmarkX,
                5, Graphics.TOP | Graphics.RIGHT);
          } else {
            g.drawString(" #" + bookmarkCount, bookmarkX,
                5, Graphics.TOP | Graphics.LEFT);
          }
        }

        // Top of the text area: the 4-pixel strip, then the title row, then a 2-pixel gap. A title
        // font 14 pixels high gives 20.
        int scrollTop = 4 + (titleFont.getHeight() + 2);
        // Current starting points: character offset from pageMarks and pixel offsets from the two
        // image stacks, each 0 when its stack is empty.
        int pos = pageMarks.empty() ? 0
            : ((Integer) pageMarks.peek()).intValue();
        int upperOffset = upperMarks.empty() ? 0
            : ((Integer) upperMarks.peek()).intValue();
        int lowerOffset = lowerMarks.empty() ? 0
            : ((Integer) lowerMarks.peek()).intValue();
        int firstDisplayedOffset = pos;
        int y = scrollTop + 2;

        // A rule is drawn after the prefix only when there is a prefix and this page starts inside
        // it.
        boolean needsSeparator = item.getPrefixLength() > 0
            && pos < item.getPrefixLength();

        // prefix text, word-wrapped
        if (item.prefix != null) {
          g.setFont(bodyFont);
          g.setColor(bodyTextColor);
          statusText.setLength(0);
          statusText.append(item.prefix);

          char[] chars = statusText.toString().toCharArray();
          int length = chars.length;
          prefixLength = length;
          int lineHeight = bodyFont.getHeight();

          // Each pass skips leading whitespace, then scans one word of at most 50 characters. It
          // either extends the current line by that word or draws the line and moves to the next
          // one.
          if (pos < length) {
            int lineEnd = pos;
            int lineStart = pos;
            while (pos < length && y < clipHeight) {
              int end;
              for (end = pos; end < length
                  && (chars[end] == ' ' || chars[end] == '\n' || chars[end] == '\r'); end++) {
              }
              for (; end < length && chars[end] != ' ' && chars[end] != '\n'
                  && chars[end] != '\r' && end - pos < 50; end++) {
              }
              // At the end of the text the scan index is pulled back onto the last character, so
              // it can be used as an inclusive index.
              if (end == length) {
                end--;
              }

              // the word still fits on the current line
              if (end < length - 1
                  && bodyFont.charsWidth(chars, lineStart, end - lineStart + 1) < clipWidth - 4 - 2
                  && chars[end] == ' ') {
                lineEnd = end;
                pos = end;
                continue;
              }

              // When the line is already too wide and holds only one overlong word, characters are
              // dropped from its end until it fits; otherwise the line ends at the last word that
              // fit.
              if (bodyFont.charsWidth(chars, lineStart, end - lineStart) > clipWidth - 4 - 2) {
                if (lineEnd == lineStart) {
                  for (lineEnd = end; bodyFont.charsWidth(chars, lineStart,
                      lineEnd - lineStart + 1) > clipWidth - 4 - 2; lineEnd--) {
                  }
                }
              } else {
                lineEnd = end;
              }

              // A line ending on a line break is drawn without that character.
              if (chars[lineEnd] == '\r' || chars[lineEnd] == '\n') {
                lineEnd--;
              }

              if (Messages.languageIndex > 0) {
                g.drawChars(chars, lineStart, lineEnd - lineStart + 1, clipWidth - 2 - 4, y,
                    Graphics.TOP | Graphics.RIGHT);
              } else {
                g.drawChars(chars, lineStart, lineEnd - lineStart + 1, 2, y,
                    Graphics.TOP | Graphics.LEFT);
              }

              y += lineHeight;

              // Stops once the last character of the text has been drawn.
              if (lineEnd == length - 1) {
                break;
              }

              int next;
              // Spaces are skipped so that the next line does not start with one.
              for (next = lineEnd + 1; next < length - 1 && chars[next] == ' '; next++) {
              }
              lineEnd = next;
              lineStart = next;
              pos = next;

              // A run of line breaks starts the next line after the whole run.
              if (chars[pos] == '\n' || chars[pos] == '\r') {
                for (; pos < length && (chars[pos] == '\n' || chars[pos] == '\r'); pos++) {
                }

                if (pos > 4 && pos < length
                    && (chars[pos] == '\n' || chars[pos] == '\r')
                    && (chars[pos - 1] == '\n' || chars[pos - 1] == '\r')) {
                  y += lineHeight + 5;
                }

                lineEnd = pos;
                lineStart = pos;
              }

              // Without paging the next page starts after the first drawn line, which scrolls one
              // line at a time; with paging it is the start of the last line that still fit on
              // screen.
              if (!pagedMode) {
                if (!firstItemFound) {
                  firstItemFound = true;
                  visibleEnd = pos;
                }
              } else if (y < clipHeight) {
                visibleEnd = pos;
              }
            }
          }

          // Once the whole prefix fits, the next page starts right after it.
          if (pagedMode && y < clipHeight) {
            visibleEnd = item.getPrefixLength();
          }

          // End of the drawn text, used later to size the scroll-bar thumb.
          lastDisplayedOffset = pos;
        }

        // Draws the upper image from upperOffset, cropped to the room left below y. For example,
        // an image 300 pixels high at offset 0, with y at 100 on a 320-pixel screen, shows 220
        // rows, and paged mode records 220 as the next offset.
        if (upperImage != null
            && upperOffset < upperImage.getHeight() && y < clipHeight) {
          int visibleHeight = clipHeight - y;
          if (upperImage.getHeight() - upperOffset < visibleHeight) {
            visibleHeight = upperImage.getHeight() - upperOffset;
          }

          // The crop goes through an offscreen image of text width, filled with the background, so
          // rows above the offset and past the text width are not shown.
          Image upperPart = Image.createImage(clipWidth - 4 - 2, visibleHeight);
          Graphics upperGraphics = upperPart.getGraphics();
          upperGraphics.setColor(backgroundColor);
          upperGraphics.fillRect(0, 0, clipWidth - 4 - 2, visibleHeight);
          upperGraphics.drawImage(upperImage, 0, -upperOffset, Graphics.TOP
              | Graphics.LEFT);

          g.drawImage(upperPart, 2, y, Graphics.TOP | Graphics.LEFT);

          if (pagedMode) {
            upperImageOffset = upperOffset + clipHeight - y;
          } else {
            upperImageOffset = upperOffset + bodyFont.getHeight();
          }

          y += visibleHeight;
        }

        // The rule is drawn when the prefix needs it and there is room, or whenever part of the
        // upper image is still below its current offset.
        if (y < clipHeight && needsSeparator
            || upperImage != null && upperOffset < upperImage.getHeight()) {
          y += 2;
          g.fillRect(2, y, clipWidth - 4 - 4, 2);
          y += 3;
        }

        // summary text, word-wrapped
        g.setFont(statusFont);
        g.setColor(highlightColor);
        statusText.setLength(0);
        statusText.append(item.summary);

        char[] summaryChars = statusText.toString().toCharArray();

        int summaryPos;
        // Turns the page offset into a summary offset: with a 40-character prefix, mark 55 gives
        // 15. A mark still inside the prefix starts the summary at 0 and, without paging, makes
        // the prefix end the next page start if nothing set it yet.
        if (pageMarks.empty()) {
          summaryPos = 0;
        } else {
          int mark = ((Integer) pageMarks.peek()).intValue();
          if (mark < prefixLength) {
            summaryPos = 0;
            if (!pagedMode && !firstItemFound) {
              firstItemFound = true;
              visibleEnd = prefixLength;
            }
          } else {
            summaryPos = mark - prefixLength;
          }
        }

        int summaryLength = summaryChars.length;
        int summaryLineHeight = statusFont.getHeight();

        // The summary is skipped while the view is scrolled into the lower image.
        if (summaryPos <= summaryLength && lowerOffset == 0) {
          int lineEnd = summaryPos;
          int lineStart = summaryPos;

          // Wraps the summary the same way as the prefix, in the bold status font and the
          // highlight colour. Summary offsets go back to whole-item offsets by adding
          // prefixLength.
          while (summaryPos < summaryLength && y < clipHeight) {
            int end;
            for (end = summaryPos; end < summaryLength - 1 && summaryChars[end] == ' '; end++) {
            }
            for (; end < summaryLength && summaryChars[end] != ' ' && summaryChars[end] != '\n'
                && summaryChars[end] != '\r' && end - summaryPos < 50; end++) {
            }
            if (end == summaryLength) {
              end--;
            }

            if (end < summaryLength - 1
                && statusFont.charsWidth(summaryChars, lineStart, end - lineStart + 1) < clipWidth - 4 - 2
                && summaryChars[end] == ' ') {
              lineEnd = end;
              summaryPos = end;
              continue;
            }

            if (statusFont.charsWidth(summaryChars, lineStart, end - lineStart + 1) > clipWidth - 4 - 2) {
              if (lineEnd == lineStart) {
                for (lineEnd = end; statusFont.charsWidth(summaryChars, lineStart,
                    lineEnd - lineStart + 1) > clipWidth - 4 - 2; lineEnd--) {
                }
              }
            } else {
              lineEnd = end;
            }

            if (summaryChars[lineEnd] == '\r' || summaryChars[lineEnd] == '\n') {
              lineEnd--;
            }

            if (Messages.languageIndex > 0) {
              g.drawChars(summaryChars, lineStart, lineEnd - lineStart + 1, clipWidth - 2 - 4, y,
                  Graphics.TOP | Graphics.RIGHT);
            } else {
              g.drawChars(summaryChars, lineStart, lineEnd - lineStart + 1, 2, y,
                  Graphics.TOP | Graphics.LEFT);
            }
            y += summaryLineHeight;

            if (lineEnd == summaryLength - 1) {
              break;
            }

            int next;
            for (next = lineEnd + 1; next < summaryLength - 1 && summaryChars[next] == ' '; next++) {
            }
            lineEnd = next;
            lineStart = next;
            summaryPos = next;

            if (summaryChars[summaryPos] == '\n' || summaryChars[summaryPos] == '\r') {
              for (; summaryPos < summaryLength
                  && (summaryChars[summaryPos] == '\n' || summaryChars[summaryPos] == '\r'); summaryPos++) {
              }
              if (summaryPos > 4 && summaryPos < summaryLength
                  && (summaryChars[summaryPos] == '\n' || summaryChars[summaryPos] == '\r')
                  && (summaryChars[summaryPos - 1] == '\n' || summaryChars[summaryPos - 1] == '\r')) {
                y += summaryLineHeight + 5;
              }
              lineEnd = summaryPos;
              lineStart = summaryPos;
            }

            if (!pagedMode) {
              if (!firstItemFound) {
                firstItemFound = true;
                visibleEnd = summaryPos + prefixLength;
              }
            } else if (y < clipHeight) {
              visibleEnd = summaryPos + prefixLength;
            }
          }
          lastDisplayedOffset = summaryPos + prefixLength;
        }

        // Once the whole summary fits, the next page starts at the body.
        if (pagedMode && y < clipHeight) {
          visibleEnd = item.getPrefixLength() + item.summary.length();
        }

        // Draws the lower image from lowerOffset, with the same cropping and offset rules as the
        // upper image.
        if (lowerImage != null
            && lowerOffset < lowerImage.getHeight() && y < clipHeight) {
          int visibleHeight = clipHeight - y;
          if (lowerImage.getHeight() - lowerOffset < visibleHeight) {
            visibleHeight = lowerImage.getHeight() - lowerOffset;
          }

          Image lowerPart = Image.createImage(clipWidth - 4 - 2, visibleHeight);
          Graphics lowerGraphics = lowerPart.getGraphics();
          lowerGraphics.setColor(backgroundColor);
          lowerGraphics.fillRect(0, 0, clipWidth - 4 - 2, visibleHeight);
          lowerGraphics.drawImage(lowerImage, 0, -lowerOffset, Graphics.TOP
              | Graphics.LEFT);

          g.drawImage(lowerPart, 2, y, Graphics.TOP | Graphics.LEFT);

          if (pagedMode) {
            lowerImageOffset = lowerOffset + clipHeight - y;
          } else {
            lowerImageOffset = lowerOffset + bodyFont.getHeight();
          }
          y += visibleHeight;
        }

        // body text, word-wrapped
        g.setColor(bodyTextColor);
        g.setFont(bodyFont);

        // Turns the page offset into a body offset: with a 40-character prefix and a 60-character
        // summary, mark 130 gives 30. A mark before the body starts it at 0.
        int contentPos;
        if (pageMarks.empty()) {
          contentPos = 0;
        } else {
          int mark = ((Integer) pageMarks.peek()).intValue();
          if (mark < summaryLength + prefixLength) {
            contentPos = 0;

            if (!pagedMode && !firstItemFound) {
              firstItemFound = true;
              visibleEnd = summaryLength + prefixLength;
            }
          } else {
            contentPos = mark - (summaryLength + prefixLength);
          }
        }

        char[] contentChars = item.content.toCharArray();
        int contentLength = contentChars.length;
        int lineHeight = bodyFont.getHeight();

        int lineEnd = contentPos;
        int lineStart = contentPos;

        // Wraps the body the same way as the prefix and summary; a run of line breaks adds a
        // 5-pixel gap only.
        while (contentPos < contentLength && y < clipHeight) {
          int end;
          for (end = contentPos; end < contentLength - 1 && contentChars[end] == ' '; end++) {
          }
          for (; end < contentLength && contentChars[end] != ' ' && contentChars[end] != '\n'
              && contentChars[end] != '\r' && end - contentPos < 50; end++) {
          }
          if (end == contentLength) {
            end--;
          }
          if (end < contentLength - 1
              && bodyFont.charsWidth(contentChars, lineStart, end - lineStart + 1) < clipWidth - 4 - 2
              && contentChars[end] == ' ') {
            lineEnd = end;
            contentPos = end;
          } else {
            if (bodyFont.charsWidth(contentChars, lineStart, end - lineStart) > clipWidth - 4 - 2) {
              if (lineEnd == lineStart) {
                for (lineEnd = end; bodyFont.charsWidth(contentChars, lineStart,
                    lineEnd - lineStart + 1) > clipWidth - 4 - 2; lineEnd--) {
                }
              }
            } else {
              lineEnd = end;
            }
            if (contentChars[lineEnd] == '\r' || contentChars[lineEnd] == '\n') {
              lineEnd--;
            }
            if (Messages.languageIndex > 0) {
              g.drawChars(contentChars, lineStart, lineEnd - lineStart + 1, clipWidth - 2 - 4, y,
                  Graphics.TOP | Graphics.RIGHT);
            } else {
              g.drawChars(contentChars, lineStart, lineEnd - lineStart + 1, 2, y,
                  Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
            if (lineEnd == contentLength - 1) {
              break;
            }
            int next;
            for (next = lineEnd + 1; next < contentLength - 1 && contentChars[next] == ' '; next++) {
            }
            lineEnd = next;
            lineStart = next;
            contentPos = next;

            if (contentChars[contentPos] == '\n' || contentChars[contentPos] == '\r') {
              for (; contentPos < contentLength
                  && (contentChars[contentPos] == '\n' || contentChars[contentPos] == '\r'); contentPos++) {
              }
              if (contentPos > 4 && contentPos < contentLength
                  && (contentChars[contentPos] == '\n' || contentChars[contentPos] == '\r')
                  && (contentChars[contentPos - 1] == '\n' || contentChars[contentPos - 1] == '\r')) {
                y += 5;
              }
              lineEnd = contentPos;
              lineStart = contentPos;
            }
            if (!pagedMode) {
              if (!firstItemFound) {
                firstItemFound = true;
                visibleEnd = contentPos + summaryLength + prefixLength;
              }
            } else if (y < clipHeight) {
              visibleEnd = contentPos + summaryLength + prefixLength;
            }
          }
          // Updated on every pass so that the scroll-bar thumb ends at the last position reached.
          lastDisplayedOffset = contentPos + prefixLength + summaryLength;
        }

        // Overflow means one more line plus 5 pixels would not fit: with y at 300, 14-pixel lines
        // and a 320-pixel screen, 319 is not more than 320, so paging down stays off.
        overflow = y + lineHeight + 5 > clipHeight;

        // Whole item length in the same units as pageMarks.
        int totalLength = item.getPrefixLength() + item.summary.length()
            + item.content.length();

        // vertical scroll bar
        g.setColor(headerColor);
        g.fillRect(clipWidth - 4, scrollTop, 4, clipHeight - scrollTop);
        g.setColor(progressBorderColor);
        g.drawRect(clipWidth - 4, scrollTop, 3, clipHeight - scrollTop - 1);

        // The thumb's top and height are in proportion to where the drawn span starts and how long
        // it is. With 1000 characters, a span from 250 to 500 and a 300-pixel track, it starts 75
        // pixels down and is 76 high. An empty item never reaches the division, because 0 < 0 is
        // false.
        if (lastDisplayedOffset - firstDisplayedOffset < totalLength) {
          g.setColor(progressColor);
          g.fillRect(clipWidth - 4,
              scrollTop + firstDisplayedOffset * (clipHeight - scrollTop) / totalLength,
              4,
              (lastDisplayedOffset - firstDisplayedOffset)
                  * (clipHeight - scrollTop) / totalLength + 1);
          g.setColor(progressBorderColor);
          g.drawRect(clipWidth - 4,
              scrollTop + firstDisplayedOffset * (clipHeight - scrollTop) / totalLength,
              3,
              (lastDisplayedOffset - firstDisplayedOffset)
                  * (clipHeight - scrollTop) / totalLength);
        }
      } else if (message != null) {
        g.drawImage(ImageFactory.createBackground(clipWidth, 3 + titleFont.getHeight(),
            gradientStartColor, gradientEndColor), 0, 0, Graphics.TOP
            | Graphics.LEFT);
        g.setColor(titleColor);
        g.setFont(titleFont);

        if (title != null) {
          g.drawString(title, 2, 2, Graphics.TOP
              | Graphics.LEFT);
        }

        int textTop = 3 + titleFont.getHeight();

        g.setColor(bodyTextColor);
        g.setFont(bodyFont);

        if (CNewsViewApp.keysLocked) {
          TextUtils.drawWrappedText(g, 2, textTop,
              clipWidth - 2, clipHeight - textTop,
              Messages.getMessage(144).toCharArray(), bodyFont);
        } else {
          TextUtils.drawWrappedText(g, 2, textTop,
              clipWidth - 2, clipHeight - textTop, message.toCharArray(), bodyFont);
        }
      }

      g.setColor(borderColor);
      g.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
    } catch (Throwable e) {
      System.out.println("Exception in CHList.Paint: " + e.getMessage());
    }
  }

  /**
   * '#' is timed even while keys are locked, so the lock can still be released. '*' is timed and
   * also handled at once, '0' is only timed and acted on at release or repeat, and other keys are
   * handled when keys are unlocked.
   */
  public final void keyPressed(int keyCode) {
    if (keyCode == Canvas.KEY_POUND) {
      hashKeyTime = System.currentTimeMillis();
    } else {
      if (!CNewsViewApp.keysLocked) {
        if (keyCode == Canvas.KEY_STAR) {
          starKeyTime = System.currentTimeMillis();
        }

        if (keyCode == Canvas.KEY_NUM0) {
          zeroKeyTime = System.currentTimeMillis();
        } else {
          handleKey(keyCode);
        }
      }
    }
  }

  /**
   * Holding '#' longer than 900 ms toggles the key lock, and clearing its time makes the toggle
   * happen once per hold. Long holds of '*' and '0' fire their own actions the same way, and other
   * repeated keys act like presses.
   */
  public final void keyRepeated(int keyCode) {
    if (keyCode == Canvas.KEY_POUND) {
      if (hashKeyTime != 0) {
        if (System.currentTimeMillis() - hashKeyTime > 900) {
          hashKeyTime = 0;
          CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
          repaint();
        }
      }
    } else {
      if (!CNewsViewApp.keysLocked) {
        if (keyCode == Canvas.KEY_STAR && starKeyTime != 0
            && System.currentTimeMillis() - starKeyTime > 900) {
          starKeyTime = 0;

          if (listener != null) {
            listener.onAction(6, this);
          }

        }

        if (keyCode == Canvas.KEY_NUM0) {
          if (zeroKeyTime != 0
              && System.currentTimeMillis() - zeroKeyTime > 900) {
            zeroKeyTime = 0;
            CNewsViewApp.openMenu();
          }
        } else {
          handleKey(keyCode);
        }
      } else {
        hashKeyTime = 0;
      }
    }
  }

  /**
   * Handles '#' the same way as keyRepeated, so a long hold also takes effect on devices that send
   * no repeat events. A '0' released after 900 ms opens the application menu, while a shorter
   * press goes to handleKey, which shows the canvas menu.
   */
  public final void keyReleased(int keyCode) {
    if (keyCode == Canvas.KEY_POUND) {
      if (hashKeyTime != 0) {
        if (System.currentTimeMillis() - hashKeyTime > 900) {
          hashKeyTime = 0;
          CNewsViewApp.keysLocked = !CNewsViewApp.keysLocked;
          repaint();
        }
      }
    } else {
      if (!CNewsViewApp.keysLocked) {
        // Releasing '*' within 900 ms toggles auto scroll. Releasing it later fires the long-press
        // action, unless the repeat handler has already fired it and cleared the time.
        if (keyCode == Canvas.KEY_STAR && starKeyTime != 0) {
          if (System.currentTimeMillis() - starKeyTime <= 900) {
            toggleAutoScroll();
          } else {
            starKeyTime = 0;

            if (listener != null) {
              listener.onAction(6, this);
            }

          }
        } else if (keyCode == Canvas.KEY_NUM0) {
          if (zeroKeyTime != 0
              && System.currentTimeMillis() - zeroKeyTime > 900) {
            zeroKeyTime = 0;
            CNewsViewApp.openMenu();
          } else if (zeroKeyTime != 0) {
            zeroKeyTime = 0;
            handleKey(keyCode);
          }
        }
      }
    }
  }

  /**
   * Game actions are tested before raw key codes, so a key that the device maps to a game action
   * never reaches the number-key branches.
   */
  private void handleKey(int keyCode) {
    int gameAction = getGameAction(keyCode);

    if (gameAction == Canvas.UP) {
      pageUp();
    } else if (gameAction == Canvas.DOWN) {
      pageDown();
    } else if (gameAction == Canvas.RIGHT) {
      // Left and right wrap around the list, and the listener is told about the new item.
      if (items == null || items.size() <= 0) {
        return;
      }

      nextItem();

      if (listener == null) {
        return;
      }

      listener.onAction(1, this);
    } else if (gameAction == Canvas.LEFT) {
      if (items == null || items.size() <= 0) {
        return;
      }

      previousItem();

      if (listener == null) {
        return;
      }

      listener.onAction(1, this);
    } else if (gameAction == Canvas.FIRE) {
      if (items != null && items.size() > 0 && listener != null) {
        listener.onAction(5, this);
      } else {
        return;
      }

    } else if (keyCode == Canvas.KEY_NUM3) {
      if (listener == null) {
        return;
      }

      listener.onAction(3, this);
    } else if (keyCode == Canvas.KEY_NUM9) {
      if (listener == null) {
        return;
      }

      listener.onAction(2, this);
    } else if (keyCode == Canvas.KEY_NUM1) {
      if (listener == null) {
        return;
      }

      listener.onAction(4, this);
    } else if (keyCode == Canvas.KEY_NUM0) {
      CNewsViewApp.showCanvasMenu(this);
    } else if (keyCode == Canvas.KEY_NUM7) {
      if (listener == null) {
        return;
      }

      listener.onAction(7, this);
    }
  }

  /**
   * Starts a RefreshThread bound to this canvas or stops the running one. Stopping only sets its
   * flag, so the thread ends after its current sleep. The repaint in finally updates the header
   * clock even if this fails.
   */
  private void toggleAutoScroll() {
    try {
      autoScroll = !autoScroll;

      if (autoScroll) {
        refreshThread = new RefreshThread();
        refreshThread.canvas = this;
        refreshThread.start();
      } else {
        refreshThread.stopped = true;
        refreshThread = null;
      }
    } catch (Throwable t) {
      return;
    } finally {
      repaint();
    }
  }

  /**
   * Moves on through the item in stages: prefix, upper image, summary, lower image, body. Each
   * image is scrolled by pushing its pixel offset until the top offset reaches the image height,
   * and only then does text paging go on. Without images, the page start is simply pushed.
   */
  private void pageDown() {
    if (overflow) {
      if (lowerImage == null && upperImage == null) {
        pageMarks.push(new Integer(visibleEnd));
      } else {
        ArticleItem item = (ArticleItem) items.elementAt(currentIndex);

        if (visibleEnd < item.getPrefixLength()) {
          pageMarks.push(new Integer(visibleEnd));
        } else {
          // When the page ended exactly at the end of the prefix, that offset is pushed so the
          // next view starts after the prefix, even while the upper image is still being scrolled.
          if (visibleEnd == item.getPrefixLength()) {
            pageMarks.push(new Integer(item.getPrefixLength()));
          }

          if (upperImage == null || (!upperMarks.empty() && ((Integer) upperMarks
              .peek()).intValue() >= upperImage.getHeight())) {
            if (visibleEnd < item.getPrefixLength() + item.summary.length()) {
              pageMarks.push(new Integer(visibleEnd));
            } else {
              if (visibleEnd == item.getPrefixLength()
                  + item.summary.length()) {
                pageMarks.push(new Integer(item.getPrefixLength()
                    + item.summary.length()));
              }

              if (lowerImage == null || (!lowerMarks.empty() && ((Integer) lowerMarks
                  .peek()).intValue() >= lowerImage.getHeight())) {

                pageMarks.push(new Integer(visibleEnd));
              } else {
                lowerMarks.push(new Integer(lowerImageOffset));
              }

            }
          } else {
            upperMarks.push(new Integer(upperImageOffset));
          }
        }
      }

      repaint();
    }
  }

  /**
   * Steps back in the reverse order of pageDown: a body mark is popped first, then a lower-image
   * mark, then a summary mark, then an upper-image mark, and finally a prefix mark.
   */
  private void pageUp() {
    if (upperImage != null || lowerImage != null) {
      ArticleItem item = (ArticleItem) items.elementAt(currentIndex);

      if (!pageMarks.empty()) {
        if (((Integer) pageMarks.peek()).intValue() > item
            .getPrefixLength()
            + item.summary.length()) {
          pageMarks.pop();
        } else {
          if (lowerMarks.empty()) {
            if (((Integer) pageMarks.peek()).intValue() > item
                .getPrefixLength()) {
              pageMarks.pop();
            } else {
              if (upperMarks.empty()) {
                pageMarks.pop();
              } else {
                upperMarks.pop();
              }
            }
          } else {
            lowerMarks.pop();
          }
        }
      } else if (item.getPrefixLength() == 0 && !upperMarks.empty()) {
        upperMarks.pop();
      }
    } else if (!pageMarks.empty()) {
      pageMarks.pop();
    }

    repaint();
  }

  private void nextItem() {
    // Moves to the next item, going from the last one back to index 0.
    currentIndex = currentIndex < items.size() - 1 ? currentIndex + 1 : 0;

    pageMarks.setSize(0);
    lowerMarks.setSize(0);
    upperMarks.setSize(0);
    lowerImageOffset = 0;
    upperImageOffset = 0;
    repaint();
  }

  private void previousItem() {
    // Going back from index 0 first lifts the index to the list size, so with 5 items it goes 0 →
    // 5 → 4.
    currentIndex = currentIndex > 0 ? currentIndex : items.size();
    --currentIndex;

    pageMarks.setSize(0);
    lowerMarks.setSize(0);
    upperMarks.setSize(0);
    lowerImageOffset = 0;
    upperImageOffset = 0;
    repaint();
  }

  public final int addItem(String summary, String content) {
    return addItem(summary, content, null);
  }

  /**
   * Returns the new item count, or -1 when adding fails. The first item added is selected at once
   * and reported to the listener.
   */
  public final int addItem(String summary, String content, String prefix) {
    try {
      items.addElement(new ArticleItem(summary, content, prefix));

      if (currentIndex == -1) {
        currentIndex = 0;

        if (listener != null) {
          listener.onAction(1, this);
        }
      }

      repaint();
      return items.size();
    } catch (Exception e) {
    }

    return -1;
  }

  public final void removeItem(int index) {
    try {
      // Indexes past the end are ignored. If the removal leaves currentIndex equal to the new
      // size, it moves back one: with 3 items, current 2 and index 0 removed, the size becomes 2
      // and current becomes 1. Emptying the list this way gives -1.
      if (items.size() > index) {
        items.removeElementAt(index);
        if (currentIndex == items.size()) {
          currentIndex--;

          if (listener != null) {
            listener.onAction(1, this);
          }
        }
        repaint();
      }
    } catch (Exception e) {
    }

  }

  public final void clearItems() {
    try {
      items.removeAllElements();
      currentIndex = -1;
      pageMarks.setSize(0);
      lowerMarks.setSize(0);
      upperMarks.setSize(0);
      repaint();
      // serviceRepaints draws the empty screen before the listener is told.
      serviceRepaints();

      if (listener != null) {
        listener.onAction(1, this);
      }

    } catch (Throwable t) {
      return;
    }
  }

  public static boolean isRefreshEnabled() {
    return refreshEnabled;
  }

  /**
   * Returns the value just set.
   */
  public static boolean setRefreshEnabled(boolean enabled) {
    refreshEnabled = enabled;
    return refreshEnabled;
  }

}
