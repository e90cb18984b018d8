/*
 * Walks a live Vector by index, so elements added during the walk are seen; nextElement checks the
 * size and reads the element under the vector's lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class VectorEnumerator implements Enumeration
{
  public Vector v;
  public int i;

  public VectorEnumerator(Vector v)
  {
    this.v = v;
    i = 0;
  }

  public boolean hasMoreElements()
  {
    return i < v.size();
  }

  public Object nextElement()
  {
    synchronized (v)
    {
      if (i < v.size()) return v.elementAt(i++);
    }
    throw new NoSuchElementException("VectorEnumerator");
  }
}
