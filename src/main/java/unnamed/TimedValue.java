/*
 * Linked-list node that pairs a value with a long timestamp.
 */
package unnamed;

public final
class 
TimedValue
{

public long timestamp;
public Object value;
public TimedValue next;

}
