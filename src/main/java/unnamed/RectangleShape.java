package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import prineto.util.OS;

public
class RectangleShape
 extends GraphObject
{
// Class Attributes ====================================================================================================
public static final
RectangleShape INSTANCE = new RectangleShape();

// Instance Attributes =================================================================================================
/** The start position in X */
public short startX;

/** The end position in X */
public short endX;

/** The start position in Y */
public short startY;

/** The end position in Y */
public short endY;

/** The left position in X */
public short left;

/** The middle position in X */
public short midX;

/** The right position in X */
public short right;

/** The top position in Y */
public short top;

/** The middle position in Y */
public short midY;

/** The bottom position in Y */
public short bottom;

/** The aspect ratio */
private
double aspectRatio;

// Object Implementation ===============================================================================================
public
RectangleShape()
{ }

/**
 * Type code 6 identifies rectangles.
 */
@Override
public
int getType()
{ return 6; }

@Override
public
boolean applyOperation(Operation operation)
{
    switch (operation.opcode)
    {
        case 60:
        {
            // The payload holds four big-endian-free shorts at offsets 0, 2, 4 and 6, in the order
            // startX, startY, endX, endY, the same layout that reverseOperation and
            // translateKeyEvent write.
            startX = ByteUtils.readShort(operation.payload, 0);
            startY = ByteUtils.readShort(operation.payload, 2);
            endX   = ByteUtils.readShort(operation.payload, 4);
            endY   = ByteUtils.readShort(operation.payload, 6);
            updateBounds();
            return true;
        }
    }
    // Opcodes not handled here are passed to the superclass.
    return super.applyOperation(operation);
}

@Override
public
Operation reverseOperation(Operation operation)
{
    Operation reverse = null;
    switch (operation.opcode)
    {
        case 60:
        {
            // This captures the coordinates held before the operation is applied. It must
            // therefore run before applyOperation, or the reverse would repeat the new values.
            byte[] payload = new byte[8];
            ByteUtils.writeShort(startX, payload, 0);
            ByteUtils.writeShort(startY, payload, 2);
            ByteUtils.writeShort(endX,   payload, 4);
            ByteUtils.writeShort(endY,   payload, 6);
            return new Operation((byte) 60, operation.firstKey, operation.secondKey, payload, false);
        }
    }
    // Reverses for other opcodes come from the superclass.
    return super.reverseOperation(operation);
}

/**
 ** Draws the content of the object.
 ** @param Graphics2D g
 **/

@Override
public
void drawContent(Graphics2D g)
{
    Stroke old = g.getStroke();
    g.setStroke(new BasicStroke(getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    // drawRect covers x through x+w, so one is subtracted to keep the outline inside
    // left..right-1. For example, left 10 and right 20 give w 9, which spans 10 to 19.
    g.drawRect(left, top, right - left - 1, bottom - top - 1);
    g.setStroke(old);
}

/**
 ** Draws the selection handles of the object.
 ** @param Graphics2D g
 **/

@Override
public
void drawSelection(Graphics2D g)
{
    g.fillRect(left  - minHeight, top - snapDistance, gridSpacing, minWidth);
    g.fillRect(midX  - minHeight, top - snapDistance, gridSpacing, minWidth);
    g.fillRect(right - minHeight, top - snapDistance, gridSpacing, minWidth);
    g.fillRect(right - minHeight, midY - snapDistance, gridSpacing, minWidth);
    g.fillRect(right - minHeight, bottom - snapDistance, gridSpacing, minWidth);
    g.fillRect(midX  - minHeight, bottom - snapDistance, gridSpacing, minWidth);
    g.fillRect(left  - minHeight, bottom - snapDistance, gridSpacing, minWidth);
    g.fillRect(left  - minHeight, midY - snapDistance, gridSpacing, minWidth);
}

/**
 ** Returns the extra size.
 ** @return the extra byte size.
 **/

@Override
public
int getExtraSize()
{ return 13; }

/**
 ** Writes the additional data that must be exported for the object type implemented here.
 ** @param stream The <code>DataOutputStream</code> that will hold the data
 ** @exception IOException An <code>IOException</code> is thrown if an I/O error occurs.
 **/

@Override
public
void writeData(DataOutputStream stream)
 throws IOException
{
    stream.write(fillColor.getRed());
    stream.write(fillColor.getGreen());
    stream.write(fillColor.getBlue());
    stream.write(widthIndex);
    stream.writeShort(startX);
    stream.writeShort(startY);
    stream.writeShort(endX);
    stream.writeShort(endY);
    // Alpha is written last, after the coordinates, which lets readData treat it as optional. The
    // bytes written here are 3 colour, 1 width, 8 coordinates and 1 alpha, which matches the 13
    // returned by getExtraSize.
    stream.write(fillColor.getAlpha());
}

/**
 ** Reads an object from the given <code>DataInputStream</code>, that was previously exported on another whiteboard.
 ** @param stream The <code>DataInputStream</code> where the object is located.
 ** @exception IOException If an I/O error occurs when reading the object.
 **/

@Override
public
void readData(DataInputStream stream)
 throws IOException
{
    int red   = stream.read();
    int green = stream.read();
    int blue  = stream.read();
    // The width is stored as an index in a single byte.
    setWidthIndex((byte)stream.read());
    startX = stream.readShort();
    startY = stream.readShort();
    endX   = stream.readShort();
    endY   = stream.readShort();
    int alpha = 255;
    // The alpha byte is optional on input. When the stream has no byte left, the colour is read as
    // fully opaque (255), so data that ends after the four coordinates still loads.
    if (stream.available() >= 1) alpha = stream.read();
    fillColor = new Color(red, green, blue, alpha);
    updateBounds();
}

/**
 ** Cache the boundaries of the object.
 **/

public
void updateBounds()
{
    if (startX < endX)
    {
        left = startX;
        right = endX;
    }
    else
    {
        left = endX;
        right = startX;
    }
    if (startY < endY)
    {
        top = startY;
        bottom = endY;
    }
    else
    {
        top = endY;
        bottom = startY;
    }
    // The sum is computed in int, so two large shorts cannot overflow before the halving. For
    // example, left 10 and right 15 give 12.
    midX = (short) ((right + left) / 2);
    midY = (short) ((bottom + top) / 2);
    // The values are widened to int before subtracting, so the width and height are not limited to
    // short range.
    super.applyBounds((int) left, (int) top, (int) right - (int) left, (int) bottom - (int) top);
}

/**
 ** Performs a translation (relative move) of the Whiteboard object.
 ** @param dx The difference in X.
 ** @param dy The difference in Y.
 **/

@Override
public
void translate(int dx, int dy)
{
    // The compound assignment narrows the result back to short, so a coordinate outside short
    // range wraps around.
    startX += (short) dx;
    endX   += (short) dx;
    startY += (short) dy;
    endY   += (short) dy;
    updateBounds();
}

/**
 ** Returns true if the <code>Point(x,y)</code> falls on the outline of the rectangle.
 ** @param x The point in X.
 ** @param y The point in Y.
 **/

@Override
public
boolean containsPoint(int x, int y)
{
    // A point hits only the outline band. It must lie inside the bounds grown by k and outside the
    // bounds shrunk by k, where k is half the line width plus handleSize.
    int k = (getLineWidth() / 2) + handleSize;
    if (x >= left  - k && x <= right  + k && y >= top - k && y <= bottom + k)
    if (x <  left  + k || x >  right  - k || y <  top + k || y >  bottom - k) return true;
    return false;
}

/**
 ** Returns a Rectangle that contains all drawing operations, used for repaint.
 ** @return A Rectangle that bounds the object.
 **/

@Override
public
Rectangle getBounds()
{
    Rectangle r;
    int lineWidth = getLineWidth();
    if (lineWidth > 1)
    {
        // The stroke is centred on the outline, so half the width, rounded up, spills outside. A
        // width of 3 grows each side by 2.
        int size = (int) Math.ceil((double) lineWidth / 2.0);
        // The rectangle is cloned so that grow does not change the object returned by the
        // superclass.
        r = (Rectangle) super.getBounds().clone();
        r.grow(size, size);
    }
    else if (OS.isTiger())
    {
        r = (Rectangle) super.getBounds().clone();
        r.grow(0, 1);
    }
    else
    {
        r = super.getBounds();
    }
    return r;
}

/**
 ** Returns a Rectangle that contains all selection operations, used for repaint.
 ** @return A Rectangle that bounds the object selection rectangle.
 **/

@Override
public
Rectangle getSelectionBounds()
{
    // The result is cloned because getBounds can return the superclass rectangle itself, and add
    // would change it.
    Rectangle r = (Rectangle) getBounds().clone();
    r.add(left  - minHeight, top - snapDistance);
    r.add(right + minHeight, bottom + snapDistance);
    return r;
}

/**
 ** Sets the bounding rectangle.
 ** @param x The left bound
 ** @param y The top bound
 ** @param w The width
 ** @param h The height
 **/

@Override
public
void applyBounds(int x, int y, int w, int h)
{
    super.applyBounds(x, y, w, h);
    startX = (short) x;
    startY = (short) y;
    endX   = (short) (x + w);
    endY   = (short) (y + h);
    updateBounds();
}

/**
 ** Returns the handle number at position (x,y).
 **
 ** @param x The point in X
 ** @param y The point in Y
 ** @return An int with the handle index, or 0 if none were found.
 **/

public
int getHandleAt(int x, int y)
{
    // Handles are numbered clockwise from the top-left: 1 NW, 2 N, 3 NE, 4 E, 5 SE, 6 S, 7 SW and
    // 8 W, with 0 for none. The left column is tested first, so on a very narrow rectangle it wins
    // over the middle and right columns.
    if (Math.abs(left  - x) < hitTolerance)
    {
        if (Math.abs(top - y) < hitTolerance) return 1;
        if (Math.abs(midY - y) < hitTolerance) return 8;
        if (Math.abs(bottom - y) < hitTolerance) return 7;
    }
    else if (Math.abs(midX - x) < hitTolerance)
    {
        if (Math.abs(top - y) < hitTolerance) return 2;
        if (Math.abs(bottom - y) < hitTolerance) return 6;
    }
    else if (Math.abs(right - x) < hitTolerance)
    {
        if (Math.abs(top - y) < hitTolerance) return 3;
        if (Math.abs(midY - y) < hitTolerance) return 4;
        if (Math.abs(bottom - y) < hitTolerance) return 5;
    }
    return 0;
}

/**
 ** Interpret a mouse-based GraphObject create/modify command to translate the InputEvent into a series of
 ** operations.
 ** @param key The input event that invoked this command
 ** @return A <code>Operation[]</code> array with the operations needed to perform the object update, or null.
 **/

@Override
public
Operation[] translateKeyEvent(InputEvent key)
{
    Operation[] ops = null;
    switch (key.getID())
    {
        case MouseEvent.MOUSE_PRESSED:
        {
            MouseEvent event = (MouseEvent) key;
            if (active)
            {
                // A new rectangle starts as a single point at the press, and the whole object is
                // then serialised into operation 50. Here, as in the later operations, parent may
                // be null.
                startX = endX = (short) event.getX();
                startY = endY = (short) event.getY();
                fillColor = AppSettings.getColor();
                setWidthIndex(AppSettings.getWidthIndex());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    writeTo(new DataOutputStream(baos));
                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 50, board, parent != null ? parent.board : null, baos.toByteArray(), false);
                }
                catch (IOException ex)
                { System.err.println("Rectangle: Error when building CREATE operation. <" + ex + ">"); }
            }
            else if (selected)
            {
                // A press on a handle starts a resize. A press on the outline away from handles
                // starts a move from this origin. In every other case the current aspect ratio is
                // kept for shift-resizing.
                pendingCount = getHandleAt(event.getX(), event.getY());
                if (pendingCount == 0 && containsPoint(event.getX(), event.getY()))
                {
                    locked  = true;
                    originX = (short) event.getX();
                    originY = (short) event.getY();
                }
                else aspectRatio = (double) Math.max(endX - startX, 1) / (double) Math.max(endY - startY, 1);
            }
            break;
        }
        case MouseEvent.MOUSE_RELEASED:
        {
            MouseEvent event = (MouseEvent) key;
            short x1 = startX;
            short y1 = startY;
            short x2 = endX;
            short y2 = endY;
            // The corners are normalised so that the committed start is never greater than the end
            // on either axis.
            if (x1 > x2) { short tmp = x2; x2 = x1; x1 = tmp; }
            if (y1 > y2) { short tmp = y2; y2 = y1; y1 = tmp; }
            // A zero-width or zero-height rectangle is widened to one pixel. For example, a click
            // without movement at (10,20) is sent as (10,20)-(11,21).
            if (x1 == x2) x2++;
            if (y1 == y2) y2++;
            byte[] payload = new byte[8];
            ByteUtils.writeShort(x1, payload, 0);
            ByteUtils.writeShort(y1, payload, 2);
            ByteUtils.writeShort(x2, payload, 4);
            ByteUtils.writeShort(y2, payload, 6);
            ops = new Operation[1];
            ops[0] = new Operation((byte) 60, board, parent != null ? parent.board : null, payload, false);
            // And finally, reset values.
            active = false;
            pendingCount = 0;
            locked = false;
            cacheIndex = 0;
            break;
        }
        case MouseEvent.MOUSE_DRAGGED:
        {
            MouseEvent event = (MouseEvent) key;
            short x1, y1, x2, y2;
            // Pointer coordinates are clamped to be non-negative before they are narrowed to
            // short.
            short px = (short) Math.max(event.getX(), 0);
            short py = (short) Math.max(event.getY(), 0);
            if (active)
            {
                if (key.isShiftDown())
                {
                    // Shift forces a square whose side is the smaller of the two drags, keeping
                    // each direction. For example, start (10,10) and pointer (40,25) give a side
                    // of 15 and an end of (25,25).
                    int side = Math.min(Math.abs(px - startX), Math.abs(py - startY));
                    px = (short) (startX + (px - startX < 0 ? -1 : 1) * side);
                    py = (short) (startY + (py - startY < 0 ? -1 : 1) * side);
                }
                byte[] payload = new byte[8];
                ByteUtils.writeShort(startX, payload, 0);
                ByteUtils.writeShort(startY, payload, 2);
                ByteUtils.writeShort(px, payload, 4);
                ByteUtils.writeShort(py, payload, 6);
                ops = new Operation[1];
                ops[0] = new Operation((byte) 60, board, parent != null ? parent.board : null, payload, false);
            }
            else if (selected)
            {
                if (pendingCount > 0)
                {
                    x1 = startX; y1 = startY;
                    x2 = endX;   y2 = endY;
                    // set new origin or end according to the respective point
                    switch (pendingCount)
                    {
                        case 1: // NW corner
                        {
                            x1 = px; y1 = py;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x1 - startX);
                                int dy = Math.abs(y1 - startY);
                                // With shift, the axis that moved less is recomputed from the
                                // other axis using aspectRatio. For example, a ratio of 2.0 and a
                                // width of 100 give a height of 50.
                                if (dx > dy) y1 = (short) (y2 - Math.round((x2 - x1) / aspectRatio));
                                else x1 = (short) (x2 - Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 2: // N side
                        {
                            y1 = py;
                            if (key.isShiftDown())
                            {
                                int dy = Math.abs(y1 - startY);
                                x1 = (short) (x2 - Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 3: // NE corner
                        {
                            x2 = px; y1 = py;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x2 - endX);
                                int dy = Math.abs(y1 - startY);
                                if (dx > dy) y1 = (short) (y2 - Math.round((x2 - x1) / aspectRatio));
                                else x2 = (short) (x1 + Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 4: // E side
                        {
                            x2 = px;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x2 - endX);
                                y2 = (short) (y1 + Math.round((x2 - x1) / aspectRatio));
                            }
                            break;
                        }
                        case 5: // SE corner
                        {
                            x2 = px; y2 = py;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x2 - endX);
                                int dy = Math.abs(y2 - endY);
                                if (dx > dy) y2 = (short) (y1 + Math.round((x2 - x1) / aspectRatio));
                                else x2 = (short) (x1 + Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 6: // S side
                        {
                            y2 = py;
                            if (key.isShiftDown())
                            {
                                int dy = Math.abs(y2 - endY);
                                x2 = (short) (x1 + Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 7: // SW corner
                        {
                            x1 = px; y2 = py;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x1 - startX);
                                int dy = Math.abs(y2 - endY);
                                if (dx > dy) y2 = (short) (y1 + Math.round((x2 - x1) / aspectRatio));
                                else x1 = (short) (x2 - Math.round((y2 - y1) * aspectRatio));
                            }
                            break;
                        }
                        case 8: // W side
                        {
                            x1 = px;
                            if (key.isShiftDown())
                            {
                                int dx = Math.abs(x1 - startX);
                                y1 = (short) (y2 - Math.round((x2 - x1) / aspectRatio));
                            }
                            break;
                        }
                    }
                    byte[] payload = new byte[8];
                    ByteUtils.writeShort(x1, payload, 0);
                    ByteUtils.writeShort(y1, payload, 2);
                    ByteUtils.writeShort(x2, payload, 4);
                    ByteUtils.writeShort(y2, payload, 6);
                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 60, board, parent != null ? parent.board : null, payload, false);
                }
                else if (locked)
                {
                    byte[] payload = new byte[8];
                    // The move is the offset from the last processed pointer position, and the
                    // origin is then advanced, so each operation carries only the step since the
                    // previous drag.
                    int xx = px - originX;
                    int yy = py - originY;
                    ByteUtils.writeShort((short) (startX + xx), payload, 0);
                    ByteUtils.writeShort((short) (startY + yy), payload, 2);
                    ByteUtils.writeShort((short) (endX   + xx), payload, 4);
                    ByteUtils.writeShort((short) (endY   + yy), payload, 6);
                    ops = new Operation[1];
                    ops[0] = new Operation((byte) 60, board, parent != null ? parent.board : null, payload, false);
                    originX = px;
                    originY = py;
                }
            }
            // Every fourth drag operation is left clean
            if (ops != null && ops.length > 0 && ops[0] != null)
            {
                // The counter cycles through 0, 1, 2 and 3. Operations built at 0, 1 and 2 are
                // marked dirty, and the one built at 3 is not, after which the counter returns to
                // 0.
                if (cacheIndex != 3) ops[0].dirty = true;
                cacheIndex = cacheIndex == 3 ? 0 : cacheIndex + 1;
            }
            break;
        }
        default:
        {
            ops = super.translateKeyEvent(key);
        }
    }
    return ops;
}

/**
 ** Returns the shared instance of this object type.
 ** @return The shared instance.
 **/

@Override
public
GraphObject copyObject()
{ return INSTANCE; }

/**
 ** Returns the shared type name of rectangles.
 ** @return The type name.
 **/

@Override
public
String toString()
{ return rectangleType; }

} // RectangleShape
