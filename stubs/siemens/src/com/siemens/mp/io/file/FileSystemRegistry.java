/*
 * Stand-in for the Siemens device file API: the roots come from MicroEmulator's JSR-75 registry.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public final class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
