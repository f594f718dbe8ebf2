/*
 * Stand-in for the Siemens device file API (com.siemens.mp.io.file), which exists only on the
 * phones: the members FileUtil calls. SiemensFileSystem makes file:/// URLs return it.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    Enumeration list() throws IOException;

    boolean exists();

    void create() throws IOException;

    void truncate(long byteOffset) throws IOException;

    long fileSize() throws IOException;
}
