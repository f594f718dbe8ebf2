/*
 * Builds an opaque image whose colour changes row by row from a top colour to a bottom colour.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws the header backgrounds: a vertical gradient from one colour to the other.
 */
public final class ImageFactory {
  /**
   * Each of the three 8-bit channels (shifts 0, 8 and 16) is interpolated linearly by row, and the
   * input alpha is ignored. With height 3 and blue running from 0 to 255, row 1 gets 0 + 255 * 1 /
   * 2 = 127. Math.max keeps a height of 1 from dividing by zero and gives that single row the top
   * colour.
   */
  public static Image createBackground(int width, int height, int topColor, int bottomColor) {
    int[] rgb = new int[width * height];
    for (int y = 0; y < height; y++) {
      int color = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int top = (topColor >> shift) & 0xFF, bottom = (bottomColor >> shift) & 0xFF;
        color |= (top + (bottom - top) * y / Math.max(1, height - 1)) << shift;
      }
      for (int x = 0; x < width; x++)
        rgb[y * width + x] = 0xFF000000 | color;
    }
    return (Image.createRGBImage(rgb, width, height, false));
  }
}
