/*
 * Percent-encodes a string for form bodies. Letters, digits and space - _ . * pass through, with
 * space written as "+". Every other character is converted to UTF-8 bytes and written as %XY with
 * uppercase hex digits. encode wraps encodeWithCharset and returns null if the charset is refused.
 * safeChars and encoding are filled by the static block before any call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder
{
   /**
    * Indexed by char value; chars at 256 or above are never in range, so they are always encoded.
    */
   public static boolean[] safeChars = new boolean[256];
   public static String encoding = null;

   static
   {
      for (int i = 'a'; i <= 'z'; i++)
      {
         safeChars[i] = true;
      }
      for (int i = 'A'; i <= 'Z'; i++)
      {
         safeChars[i] = true;
      }
      for (int i = '0'; i <= '9'; i++)
      {
         safeChars[i] = true;
      }
      safeChars[' '] = true;
      safeChars['-'] = true;
      safeChars['_'] = true;
      safeChars['.'] = true;
      safeChars['*'] = true;
      encoding = "UTF-8";
   }

   private UrlEncoder() {}

   /**
    * A null input throws NullPointerException from data.length().
    */
   public static String encode(String data)
   {
      String string = null;
      try
      {
         string = encodeWithCharset(data, encoding);
      }
      catch (UnsupportedEncodingException e) {}
      return string;
   }

   private static String encodeWithCharset(String data, String enc) throws UnsupportedEncodingException
   {
      int c;
      boolean changed = false;
      boolean bytesOccurred = false;
      StringBuffer buf = new StringBuffer(data.length());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(10);
      OutputStreamWriter writer = new OutputStreamWriter(bytes, enc);
      for (int i = 0; i < data.length(); i++)
      {
         // For example, "a b" becomes "a+b", and 'é' becomes "%C3%A9".
         if ((c = data.charAt(i)) < safeChars.length && safeChars[c])
         {
            if (c == ' ')
            {
               c = '+';
               changed = true;
            }
            buf.append((char) c);
            bytesOccurred = true;
         }
         else
         {
            try
            {
               // A fresh writer is created on the first unsafe char after any run of safe chars.
               if (bytesOccurred)
               {
                  writer = new OutputStreamWriter(bytes, enc);
                  bytesOccurred = false;
               }

               writer.write(c);

               char low;
               // A high surrogate followed by a low one is written as one code point, so the pair
               // becomes a single four-byte sequence. A lone high surrogate is written alone.
               if (0xd800 <= c && 0xdbff >= c)
               {
                  if (i + 1 < data.length())
                  {
                     if (0xdc00 <= (low = data.charAt(i + 1)) && 0xdfff >= low)
                     {
                        writer.write(low);
                        i++;
                     }
                  }
               }
               writer.flush();
            }
            catch (IOException e)
            {
               // On a write error the char is dropped with nothing appended.
               bytes.reset();
               continue;
            }
            byte[] ba = bytes.toByteArray();
            for (int j = 0; j < ba.length; j++)
            {
               buf.append('%');
               // toDigit gives lowercase a-f for 10-15, and subtracting 32 uppercases them: byte
               // 0xA9 becomes "A" then "9".
               char ch = toDigit((ba[j] >> 4) & 0xF, 16);
               if (isAsciiLetter(ch))
               {
                  ch -= 32;
               }
               buf.append(ch);
               ch = toDigit(ba[j] & 0xF, 16);
               if (isAsciiLetter(ch))
               {
                  ch -= 32;
               }
               buf.append(ch);
            }
            bytes.reset();
            changed = true;
         }
      }
      // When nothing changed, the original string object is returned.
      return changed ? buf.toString() : data;
   }

   private static char toDigit(int n, int radix)
   {
      if (n >= radix || n < 0)
      {
         return 0;
      }
      if (radix < 2 || radix > 36)
      {
         return 0;
      }
      if (n < 10)
      {
         return (char) ('0' + n);
      }
      // For n of 10 or more, 'W' + n lands on the lowercase letters: 10 gives 'a'. Out-of-range
      // input returns char 0.
      return (char) ('W' + n);
   }

   private static boolean isAsciiLetter(char ch)
   {
      if (ch >= 'a' && ch <= 'z')
      {
         return true;
      }
      else if (ch >= 'A' && ch <= 'Z')
      {
         return true;
      }
      return false;
   }


}
