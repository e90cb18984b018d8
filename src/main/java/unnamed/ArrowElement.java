/*
 * Models a fixed-size, arrow-shaped graph object placed at one point. Its seven-vertex outline is
 * shifted by position for hit testing, and its bounds are built lazily from that outline. Only
 * position is serialized, as two shorts, which is why the extra size is 4 bytes. readData and
 * translate move position and anchor and then call updateBounds, so the cached bounds follow the
 * shape. Nothing is painted, and copying hands out the shared INSTANCE.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArrowElement extends GraphObject
{

	public static final ArrowElement INSTANCE = new ArrowElement();
	public static final int[] X_COORDS = { 0, 5, 8, 20, 22, 10, 15 };
	public static final int[] Y_COORDS = { 0, 15, 10, 22, 20, 8, 5 };
    public static final Polygon OUTLINE = new Polygon(X_COORDS, Y_COORDS, 7);
    public String label; 
    
	 public Point position;
	 
	 public ArrowElement() {
		 position = new Point(0, 0);
	}
	 
	 @Override
	 public Object clone() {
	    	ArrowElement ae = (ArrowElement) super.clone();
	    	// Gives the clone its own Point so that moving the copy leaves the original where it
	    	// was.
	    	ae.position = new Point(position);
	 	    return ae;

	    }
	 
    @Override
    public int getType()
    {
        return 12;
    }

    @Override
    public void drawContent(Graphics2D g)
    {  }

    @Override
    public void drawSelection(Graphics2D g2)
    {  }

    @Override
    public int getExtraSize()
    {
        return 4;
    }

    @Override
    public void writeData(DataOutputStream out)
        throws IOException
    {
        out.writeShort(position.x);
        out.writeShort(position.y);
    }

    @Override
    public void readData(DataInputStream in)
        throws IOException
    {
        Point oldPos = new Point(position);
        // Reads x then y, in the order writeData wrote them; coordinates outside the short range
        // come back truncated.
        position.setLocation((int)in.readShort(), (int)in.readShort());
        getBounds();
        Point anchor = new Point(position);
        // The anchor moves to the far edge on each axis the shape moved forward along. For
        // example, moving from (0,0) to (10,5) with bounds 24 wide gives anchor.x 34.
        if(oldPos.x < position.x)
            anchor.x = position.x + bounds.width;
        if(oldPos.y < position.y)
            anchor.y = position.y + bounds.height;
        this.anchor = anchor;
        updateBounds();
    }

    public Polygon getPolygonAt(Point offset)
    {
        Polygon p = new Polygon(X_COORDS, Y_COORDS, X_COORDS.length);
        if(offset != null)
            p.translate(offset.x, offset.y);
        return p;
    }

    public void updateBounds()
    {
        // The -1 offset matches the grow(1, 1) in getBounds.
        super.applyBounds(position.x - 1, position.y - 1, bounds.width, bounds.height);
    }

    @Override
    public void translate(int dx, int dy)
    {
        position.translate(dx, dy);
        anchor.translate(dx, dy);
        updateBounds();
    }

    @Override
    public boolean containsPoint(int x, int y)
    {
        // Converts to outline-local coordinates, since OUTLINE has its origin at 0,0.
        Point pos = new Point(x - position.x, y - position.y);
        return OUTLINE.contains(pos);
    }

    @Override
    public Rectangle getBounds()
    {
        // A zero width marks bounds as not yet built. The outline's 22 by 22 box is placed at
        // position and grown one pixel on each side, giving 24 by 24 starting at position minus 1.
        if(bounds.width == 0)
        {
            bounds = new Rectangle(OUTLINE.getBounds());
            bounds.setLocation(position.x, position.y);
            bounds.grow(1, 1);
        }
        return bounds;
    }

    @Override
    public Cursor getCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    @Override
    public boolean isResizable()
    {
        return false;
    }

    @Override
    public boolean isCopyable()
    {
        return false;
    }

    @Override
    public GraphObject copyObject()
    {
        // Returns the shared INSTANCE rather than a copy of this element.
        return INSTANCE;
    }
    
    @Override
    public String toString(){
    	return GraphObject.basicTelePointerType;
    }
}
