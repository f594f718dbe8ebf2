/*
 * Callback through which a screen reports an action code and the displayable it concerns.
 */
package PrileVex;

import javax.microedition.lcdui.Displayable;

public interface ActionCallback {
    public void onAction(int code, Displayable target);
}
