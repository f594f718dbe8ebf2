package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class FileUtil {
  public static long lastFileSize = 0;
  public static Enumeration listRoots() {
    return (FileSystemRegistry.listRoots());
  }
  /**
   * The listing connection is closed in finally once fc.list() returns.
   */
  public static Enumeration listFiles(final String path) throws IOException {
    final FileConnection fc = (FileConnection)Connector.open("file:///" + path);
    try {
      return (fc.list());
    } finally {
      fc.close();
    }
  }
  
  /**
   * lastFileSize is reset first, so it stays 0 when opening fails. On an IOException the
   * connection is closed and the error rethrown; otherwise the caller owns the open connection and
   * must close it.
   */
  public static StreamConnection openFile(final String path, final boolean create, final boolean truncate) throws IOException {
    lastFileSize = 0;
    final FileConnection fc = (FileConnection)Connector.open("file:///" + path);
    try {
      if (create && !fc.exists())
        fc.create();
      if (truncate)
        fc.truncate(0);
      lastFileSize = fc.fileSize();
    } catch (IOException e) {
      fc.close();
      throw e;
    }
    return (fc);
  }
}
