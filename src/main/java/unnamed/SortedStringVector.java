/*
 * A Vector that keeps strings in ascending compareTo order, placing each after equal ones.
 */
package unnamed;

import java.util.Vector;

public final class SortedStringVector extends Vector
{
  public final void insertSorted(String value)
  {
    int i = this.elementCount;
    int j = 0;
    while ((j < i) && (value.compareTo((String)elementAt(j)) >= 0)) j++;
    insertElementAt(value, j);
  }
}
