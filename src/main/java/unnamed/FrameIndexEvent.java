/*
 * Event whose source is a SipCall and which carries two int indices; getOwner casts the source
 * back, which holds because the constructor only accepts a SipCall.
 */
package unnamed;

import java.util.EventObject;

public class FrameIndexEvent extends EventObject
{
    private int firstIndex;
    private int secondIndex;
    
    public FrameIndexEvent(final SipCall source, final int firstIndex, final int secondIndex) {
        super(source);
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }
    
    public SipCall getOwner() {
        return (SipCall)this.getSource();
    }
    
    public int getFirstIndex() {
        return this.firstIndex;
    }
    
    public int getSecondIndex() {
        return this.secondIndex;
    }
}
