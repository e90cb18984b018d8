package unnamed;

public class ColourMapMessage extends Header2
{
 public int firstColour;
 public int reds[];
 public int greens[];
 public int blues[];

 public ColourMapMessage()
 {
  super(1);
 }  // end constructor
}  // end class ColourMapMessage
