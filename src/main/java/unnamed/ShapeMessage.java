/*
 * Carries an array of graph objects together with where they came from: either a reliability flag
 * and a FileDistributor, or a DatagramSession target and a NativeBuffer. shapes stays null when no
 * shape, a null shape or an empty Vector is given, so readers must handle null.
 */
package unnamed;

import java.util.Vector;

public class ShapeMessage
{

    public ShapeMessage(boolean reliable, FileDistributor sender, GraphObject shape)
    {	
        this.reliable = reliable;
        this.source = sender;
        if(shape != null)
            shapes = (new GraphObject[] {
                shape
            });
    }

    public ShapeMessage(boolean reliable, FileDistributor sender, Vector shapes)
    {
        this.reliable = reliable;
        source = sender;
        // A null Vector throws here, and every element must be a GraphObject or copyInto throws
        // ArrayStoreException.
        if(!shapes.isEmpty())
        {
            this.shapes = new GraphObject[shapes.size()];
            shapes.copyInto(this.shapes);
        }
    }

    public ShapeMessage(boolean reliable, FileDistributor sender)
    {		
        this.reliable = reliable;
        source = sender;
    }

    /**
     * The datagram constructors leave reliable false, and the others leave target null.
     */
    public ShapeMessage(DatagramSession session, NativeBuffer sender, GraphObject shape)
    {
        this.target = session;
        this.source = sender;
        if(shape != null)
            shapes = (new GraphObject[] {
                shape
            });
    }

    public ShapeMessage(DatagramSession session, NativeBuffer sender, Vector shapes)
    {
    	this.target = session;
        source = sender;
        if(!shapes.isEmpty())
        {
            this.shapes = new GraphObject[shapes.size()];
            shapes.copyInto(this.shapes);
        }
        
    }

    public ShapeMessage(DatagramSession session, NativeBuffer sender)
    {
        target = session;
        source = sender;
    }
	
    public GraphObject shapes[];
    public boolean reliable;
    public Object source;
    public DatagramSession target;

}
