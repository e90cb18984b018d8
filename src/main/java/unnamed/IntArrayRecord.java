/*
 * Record type that passes 1 to Header2 and adds a count and three int arrays.
 */
package unnamed;

public class IntArrayRecord extends Header2
{
  public IntArrayRecord()
  {
    super(1);
  }

  public int count;
  public int[] valuesB;
  public int[] valuesC;
  public int[] valuesD;
}
