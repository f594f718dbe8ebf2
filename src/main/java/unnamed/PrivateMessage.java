/*
 * Holds one private message as plain string fields: id, date, sender, subject, text, and the
 * attachment's file name, content type and size.
 */
package unnamed;

/**
 * One private message as the server lists it.
 */
public final class PrivateMessage {
  public String id;
  public String date;
  public String sender;
  public String subject;
  public String text;
  public String fileName;
  public String contentType;
  public String fileSize;

  public PrivateMessage(String id, String date, String sender, String subject, String text,
      String fileName, String contentType, String fileSize, String recipient, String flags) {
    this.id = id;
    this.date = date;
    this.sender = sender;
    this.subject = subject;
    this.text = text;
    this.fileName = fileName;
    this.contentType = contentType;
    this.fileSize = fileSize;
  }

  /**
   * Returns the message's id as stored. A null msg throws NullPointerException.
   */
  public static String idOf(PrivateMessage msg) {
    return (msg.id);
  }
}
