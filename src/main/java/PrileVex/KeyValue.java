/*
 * Holds one string key and its string value as public fields.
 */
package PrileVex;

public final class KeyValue {
  public String key;
  public String value;

  public KeyValue(CNewsViewApp owner, String keyName, String valueName) {
     this.key = keyName;
     this.value = valueName;
  }
}
