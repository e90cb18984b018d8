package unnamed;

public class CutTextMessage extends Header2
{
 public int textLength;
 public byte[] text;

 public CutTextMessage()
 {
  super(3);
 }  // end constructor

}  // end class CutTextMessage
