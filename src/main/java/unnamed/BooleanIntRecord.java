/*
 * Record type that passes 3 to Header2 and adds four ints and a flag.
 */
package unnamed;

public class BooleanIntRecord extends Header2
{
  public BooleanIntRecord()
  {
    super(3);
  }

  public int valueB;
  public int valueC;
  public int valueD;
  public int valueE;
  public boolean enabled;
}
