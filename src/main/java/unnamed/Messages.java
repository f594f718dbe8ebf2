/*
 * Holds the localized message table read from the /lang.lng resource and builds lookup and error
 * text from it. loadMessages must run before getMessage returns real text, and it also sets
 * languageIndex from message 229.
 */
package unnamed;

import java.io.DataInputStream;

public final class Messages
{
   public static int languageIndex        = 0;
   private static String[] messages       = null;

   /**
    * Ids from 1 up to the loaded count return stored text. Before loading, or for an id at or past
    * the table length, the result is a fallback such as "msg id: 500" for id 500.
    */
   public static String getMessage(int messageID)
   {
      if (messages != null && messageID < messages.length)
      {
         return messages[messageID];
      }
      return "msg id: " + Integer.toString(messageID);
   }

   /**
    * Clears the buffer first, so earlier content is lost. It then writes messages 39 and 88, then
    * the exception's message (or its toString when that is null), then message 102, and ends with
    * a carriage return.
    */
   public static void appendError(StringBuffer to, Throwable e)
   {
      to.setLength(0);
      to.append(getMessage(39));
      to.append(". ");
      to.append(getMessage(88));
      to.append(": ");
      if (e.getMessage() != null)
      {
         to.append(e.getMessage());
      }
      else
      {
         to.append(e.toString());
      }
      to.append(". ");
      to.append(getMessage(102));
      to.append(". ");
      to.append('\r');
   }

   public static boolean loadMessages()
   {
      DataInputStream dis = null;
      boolean result = false;
      try
      {
         dis = new DataInputStream(Messages.class.getResourceAsStream("/lang.lng"));
         int msgAmount = dis.readInt();
         // Slot 0 stays null because the loop fills 1..msgAmount, keeping ids one-based. A read
         // failure leaves the array partly filled.
         messages = new String[msgAmount + 1];
         for (int i = 1; i <= msgAmount; i++)
         {
            messages[i] = dis.readUTF();
         }

         result = true;
      }
      catch (Exception e)
      {
         result = false;
      }
      finally
      {
         if (dis != null)
         {
            try
            {
               dis.close();
            }
            catch (Throwable t) {}
         }
      }

      try
      {
         // This runs even when loading failed; a missing or non-numeric entry falls back to 0.
         languageIndex = Integer.parseInt(Messages.getMessage(229));
      }
      catch (Exception err)
      {
         languageIndex = 0;
      }

      return result;
   }
}
