/*
 * Holds a double value together with an integer count.
 */
package unnamed;

public
class 
Sample
{

public double value;
public int count;
}
