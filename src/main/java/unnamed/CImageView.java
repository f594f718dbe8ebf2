/*
 * Displays either an image or, when no image is set, a wrapped text inside a one-pixel border. An
 * image that fits inside the border is centred. A larger image is drawn shifted by
 * offsetX/offsetY, which the direction keys change in steps of a tenth of the view. While part of
 * the image lies beyond the view's right or bottom edge, paint adds scrollbars. Colours and font
 * are static, so loadColors and setFontSize affect every instance.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CImageView extends Canvas {
  
  // store data
  private String text = null;
  private Image image = null;

  // look
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int backgroundColor = 0xffffff;
  private static int scrollTrackColor = 0x88aaff;
  private static int scrollThumbColor = 0x446688;
  private static int textColor = 0;
  private static int borderColor = 0xff;
  private static int scrollOutlineColor = 0x80;

  // state
  private int offsetX = 0;
  private int offsetY = 0;
  private int viewWidth = 0;
  private int viewHeight = 0;
  private boolean overflowing = false;

  public final void showNotify() {
    super.showNotify();
    try {
      // Errors from setFullScreenMode are ignored, so showing the canvas goes on regardless.
      this.setFullScreenMode(CNewsViewApp.fullScreen);
    } catch (Throwable t) {
    }
  }
  
  /**
   * The text is only drawn while no image is set.
   */
  public final void setText(String text) {
    this.text = text;
    repaint();
  }
  
  public final void setImage(Image image) {
    this.image= image;
    // A new image starts scrolled to its top-left corner.
    offsetX = offsetY = 0;
    repaint();
  }

  /**
   * 0 selects the small font, 1 the medium font, and any other value the large font.
   */
  public static void setFontSize(int sz) {
    int fontSize = Font.SIZE_SMALL;
    switch (sz) {
      case 0:
        fontSize = Font.SIZE_SMALL;
        break;
      case 1:
        fontSize = Font.SIZE_MEDIUM;
        break;
      default:
        fontSize = Font.SIZE_LARGE;
        break;
    }
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
  }

  public static void loadColors() {
    backgroundColor = ThemePalette.getColor(1);
    scrollTrackColor = ThemePalette.getColor(7);
    scrollThumbColor = ThemePalette.getColor(8);
    textColor = ThemePalette.getColor(2);
    borderColor = ThemePalette.getColor(3);
    scrollOutlineColor = ThemePalette.getColor(9);
  }

  public final void paint(final Graphics g) {
    try {
    viewHeight = g.getClipHeight();
    viewWidth = g.getClipWidth();
    g.setColor(backgroundColor);
    g.fillRect(0, 0, viewWidth - 1, viewHeight - 1);
    overflowing = false;
    if (image != null) {
      // Fitting case: with a 240x320 view and a 100x50 image, the image is drawn at
      // ((240-100-2)/2, (320-50-2)/2) = (69, 134).
      if (image.getWidth() <= viewWidth - 2 && image.getHeight() <= viewHeight - 2) {
        g.drawImage(image, (viewWidth - image.getWidth() - 2)/2, (viewHeight - image.getHeight() - 2)/2, Graphics.TOP | Graphics.LEFT);
      } else {
        // True while the image's right or bottom edge lies past the visible area at the current
        // offsets. Once scrolled to the end in both directions it becomes false and no scrollbars
        // are drawn.
        overflowing = (viewWidth + offsetX - 2<image.getWidth()) || (offsetY + viewHeight - 2<image.getHeight());
        g.drawImage(image, 1 - offsetX, 1 - offsetY, Graphics.TOP | Graphics.LEFT);
        if (overflowing) {
          if (image.getHeight() > viewHeight - 2) {  // draw vertical scrollbar
            g.setColor(scrollTrackColor);
            g.fillRect(viewWidth - 4, 0, 4, viewHeight - 1);
            g.setColor(scrollOutlineColor);
            g.drawRect(viewWidth - 4, 0 , 4, viewHeight - 1);
            g.setColor(scrollThumbColor);
            // Thumb position and length scale by view height over image height: viewHeight 200,
            // image height 800 and offsetY 400 give a thumb starting at y 100 that is 50 pixels
            // long.
            g.fillRect(viewWidth - 4, offsetY * viewHeight / image.getHeight(), 4, viewHeight * viewHeight / image.getHeight());
            g.setColor(scrollOutlineColor);
            g.drawRect(viewWidth - 4, offsetY * viewHeight / image.getHeight(), 4, viewHeight * viewHeight / image.getHeight());
          }
          if (image.getWidth() > viewWidth - 2) {  // draw horizontal scrollbar
            g.setColor(scrollTrackColor);
            g.fillRect(0, viewHeight - 4, viewWidth - 1, 4);
            g.setColor(scrollOutlineColor);
            g.drawRect(0, viewHeight - 4, viewWidth - 1, 4);
            g.setColor(scrollThumbColor);
            g.fillRect(offsetX * viewWidth / image.getWidth(), viewHeight - 4, viewWidth * viewWidth / image.getWidth(), 4);
            g.setColor(scrollOutlineColor);
            g.drawRect(offsetX * viewWidth / image.getWidth(), viewHeight - 4, viewWidth * viewWidth / image.getWidth(), 4);
          }
        } // if overflowing
      }
    }  else if (text != null) {
      g.setColor(textColor);
      g.setFont(font);
      // The text is inset 2 px from the left and 4 px from the top and bottom.
      TextUtils.drawWrappedText(g, 2, 4, viewWidth - 2, viewHeight - 8, text.toCharArray(), font);
    }
    g.setColor(borderColor);
    g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
    } catch (Throwable th) {
    }
  }
  
  public final void keyPressed(final int keyCode) {
    handleGameAction(keyCode);
  }
  
  public final void keyRepeated(final int keyCode) {
    handleGameAction(keyCode);
  }
  
  /**
   * Each step is a tenth of the view size, e.g. 24 px for a 240-px-wide view. UP and LEFT clamp at
   * zero. DOWN and RIGHT move only while the image still extends past the far edge of the view at
   * the current offset.
   */
  private final void handleGameAction(final int keyCode) {
    final int act = getGameAction(keyCode);
    switch (act) {
      case UP:
        if (offsetY > 0) {
          offsetY -= viewHeight / 10;
          if (offsetY < 0) offsetY = 0;
          repaint();
        }
        break;
      case DOWN:
        if (image != null && image.getHeight() > viewHeight + offsetY) {
          offsetY += viewHeight / 10;
          repaint();
        }
        break;
      case LEFT:
        if (offsetX > 0) {
          offsetX -= viewWidth / 10;
          if (offsetX < 0) offsetX = 0;
          repaint();
        }
        break;
      case RIGHT:
        if (image != null && image.getWidth() > viewWidth + offsetX) {
          offsetX += viewWidth / 10;
          repaint();
        }
        break;
      default:
        // Key 0 opens the canvas menu when it maps to none of the four directions.
        if (keyCode == Canvas.KEY_NUM0) CNewsViewApp.showCanvasMenu(this);
    }
  }
}
