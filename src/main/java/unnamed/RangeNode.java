/*
 * Linked-list node that maps an int range from start to end to a value.
 */
package unnamed;

public final
class 
RangeNode
{

public int start;
public int end;
public Object value;
public RangeNode next;

}
