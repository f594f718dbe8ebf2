/*
 * Stand-in for the Siemens device file API on MicroEmulator (--impl com.siemens.mp.io.file.SiemensFileSystem):
 * registers the JSR-75 file system, then hands every file:/// connection out as a Siemens
 * FileConnection whose calls go to the JSR-75 connection of the same name.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public final class SiemensFileSystem extends org.microemu.cldc.file.FileSystem {
    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate jsr75 = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                final Connection target = jsr75.open(name, mode, timeouts);
                // the interface as the MIDlet's class loader sees it
                ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                Class<?> siemens;
                try {
                    siemens = Class.forName(FileConnection.class.getName(), true, midlet);
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.toString());
                }
                return (Connection) Proxy.newProxyInstance(midlet, new Class[] { siemens }, (proxy, method, args) -> {
                        try {
                            return javax.microedition.io.file.FileConnection.class
                                .getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            }
        });
    }
}
