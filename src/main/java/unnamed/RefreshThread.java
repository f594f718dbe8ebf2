/*
 * Background loop that repaints its canvas about once a second and flips ArticleCanvas's shared
 * refresh flag until stopped is set.
 */
package unnamed;

public final class RefreshThread extends Thread {
  public volatile boolean stopped = false;
  public ArticleCanvas canvas = null;

  public final void run() {
    try {
      while (!stopped) {
        if (canvas != null) {
          canvas.repaint();
        }

        Thread.sleep(1000);
        ArticleCanvas
            .setRefreshEnabled(!ArticleCanvas.isRefreshEnabled());
      }
    } catch (Throwable t) {
    }
  }
}
