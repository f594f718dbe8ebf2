/*
 * Callback that hands over a byte array together with a URL string.
 */
package PrileVex;

public interface DataCallback {
    public void onData(byte[] data, String url);
}
