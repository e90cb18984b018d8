package unnamed;

public class BellMessage extends Header2
{
 public BellMessage()
 {
  super(2);
 }  // end constructor
}  // end class BellMessage
