/*
 * Keeps the current color theme number and maps color slots to RGB values for it. It also fans
 * theme and font size changes out to the five canvas and view classes. setCurrentTheme changes the
 * number and asks each of those classes to reload its colors. applyTheme only passes a font size
 * to the same classes and leaves the theme alone. getSkinNames supplies five localized names from
 * Messages.
 */
package unnamed;

public final class ThemePalette
{
   /**
    * Starts at theme 1; nothing here checks the range of a later value.
    */
   private static int currentTheme  = 1;

   public static int getCurrentTheme()
   {
      return currentTheme;
   }

   /**
    * The field is assigned before the reload calls, so each class reloaded here sees the new theme
    * if it reads it back from this class.
    */
   public static void setCurrentTheme(int theme)
   {
      currentTheme = theme;

      ScrollTextCanvas.loadColors();
      ArticleCanvas.loadColors();
      CList.loadColors();
      MenuCanvas.loadColors();
      CImageView.loadColors();
   }

   /**
    * Despite the name, only font sizes are set here; call setCurrentTheme to change colors.
    */
   public static void applyTheme(int fontSize)
   {
      MenuCanvas.setFontSize(fontSize);
      CList.setFontSize(fontSize);
      ArticleCanvas.setFontSize(fontSize);
      ScrollTextCanvas.setFontSize(fontSize);
      CImageView.setFontSize(fontSize);
   }

   /**
    * Builds a new array on each call, so it reflects the messages loaded at that moment and
    * callers may change their copy.
    */
   public static String[] getSkinNames()
   {
      String[] result = {
         Messages.getMessage(23),
         Messages.getMessage(107),
         Messages.getMessage(56),
         Messages.getMessage(32),
         Messages.getMessage(130)
      };

      return result;
   }

   // RGB value of a color slot (1-15) in the current theme
   public static int getColor(int colorCode)
   {
      // Themes 1 to 4 have their own tables. Any other value, including 0 or 5, uses the default
      // branch at the end.
      switch (currentTheme)
      {
         case 1:
            // Every table covers all slots 1 to 15. For example, slot 4 is 0xFFFFFF here and
            // 0xBBBBBB under theme 2.
            switch (colorCode)
            {
               case 9:
                  return 0x453732;
               case 12:
                  return 0xC7C2D1;
               case 3:
                  return 0x453732;
               case 5:
                  return 0xC7C2D1;
               case 13:
                  return 0x453732;
               case 1:
                  return 0xF0F1F5;
               case 14:
                  return 0x666666;
               case 15:
                  return 0x83808A;
               case 2:
                  return 0x000000;
               case 6:
                  return 0x000000;
               case 10:
                  // Slot 10 is 0x880000 in all five tables.
                  return 0x880000;
               case 4:
                  return 0xFFFFFF;
               case 7:
                  return 0xF0F1F5;
               case 8:
                  return 0xC7C2D1;
               case 11:
                  return 0x453732;
               default:
                  // Codes outside 1 to 15 yield 0, which is black.
                  return 0;
            }
         case 2:
            switch (colorCode)
            {
               case 9:
                  return 0x888888;
               case 12:
                  return 0x000000;
               case 3:
                  return 0x888888;
               case 5:
                  return 0x000000;
               case 13:
                  return 0xFFFFFF;
               case 1:
                  return 0x000000;
               case 14:
                  return 0x666666;
               case 15:
                  return 0x666666;
               case 2:
                  return 0xFFFFFF;
               case 6:
                  return 0x666666;
               case 10:
                  return 0x880000;
               case 4:
                  return 0xBBBBBB;
               case 7:
                  return 0x333333;
               case 8:
                  return 0xAAAAAA;
               case 11:
                  return 0xBBBBBB;
               default:
                  return 0;
            }
         case 3:
            switch (colorCode)
            {
               case 9:
                  return 0x008000;
               case 12:
                  return 0x000000;
               case 3:
                  return 0x008000;
               case 5:
                  return 0x00FF00;
               case 13:
                  return 0x00CC00;
               case 1:
                  return 0x000000;
               case 14:
                  return 0x006600;
               case 2:
                  return 0x00CC00;
               case 6:
                  return 0x008800;
               case 10:
                  return 0x880000;
               case 4:
                  return 0xFFFFFF;
               case 7:
                  return 0x003300;
               case 8:
                  return 0x00CC00;
               case 11:
                  return 0x00FF00;
               case 15:
                  return 0x006600;
               default:
                  return 0;
            }
         case 4:
            switch (colorCode)
            {
               case 9:
                  return 0xC6D2A2;
               case 12:
                  return 0xFFFFFF;
               case 3:
                  return 0xC6D2A2;
               case 5:
                  return 0x8BA169;
               case 13:
                  return 0x93A070;
               case 1:
                  return 0xECE9D8;
               case 14:
                  return 0xA69E74;
               case 2:
                  return 0x000000;
               case 6:
                  return 0xC6D2A2;
               case 10:
                  return 0x880000;
               case 4:
                  return 0x485768;
               case 7:
                  return 0xC6D2A2;
               case 8:
                  return 0x8BA169;
               case 11:
                  return 0x485768;
               case 15:
                  return 0xDFE3D3;
               default:
                  return 0;
            }

         // Also reached for any theme number without its own case.
         default:
            switch (colorCode)
            {
               case 9:
                  return 0x0054E5;
               case 12:
                  return 0xF1EFE2;
               case 3:
                  return 0x0054E5;
               case 5:
                  return 0x0054E5;
               case 13:
                  return 0x0054E5;
               case 1:
                  return 0xFFFFFF;
               case 14:
                  return 0x6C75BD;
               case 15:
                  return 0x7DA9F0;
               case 2:
                  return 0x0A1883;
               case 6:
                  return 0x000000;
               case 10:
                  return 0x880000;
               case 4:
                  return 0xFFFFFF;
               case 7:
                  return 0xF1EFE2;
               case 8:
                  return 0x9DBBEB;
               case 11:
                  return 0x0054E5;
               default:
                  return 0;
            }
      }
   }
}
