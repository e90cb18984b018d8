package unnamed;

public class FramebufferUpdate extends Header2
{
 public EncodedRectangle[] rectangles;

 public FramebufferUpdate()
 {
  super(0);
 }  // end constructor
}  // end class FramebufferUpdate
