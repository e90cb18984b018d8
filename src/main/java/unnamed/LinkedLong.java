package unnamed;

/** Lightweight linked list with unboxed longs **/

public final
class 
LinkedLong
{

public long value;
public LinkedLong next;

}
