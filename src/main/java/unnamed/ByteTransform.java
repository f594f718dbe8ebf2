/*
 * Decompresses a zlib stream held in a byte array into a new byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.InflaterInputStream;

/**
 * Inflates a zlib-compressed server answer.
 */
public final class ByteTransform {
  /**
   * Reads 1024-byte chunks until read returns 0 or -1, and keeps the whole output in memory.
   */
  public static byte[] transform(byte[] data) throws IOException {
    InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer, 0, buffer.length)) > 0)
      out.write(buffer, 0, read);
    in.close();
    return (out.toByteArray());
  }
}
