/*
 * Plain holder for a segment's id, start, length, count and index; the constructor leaves count
 * and index at 0.
 */
package unnamed;

public class Segment2
{
	public Integer	id = new Integer( -1);

	public int		start = 0;

	public int		count = 0;

	public int		length;

	public int		index;

	public Segment2(Integer id, int start, int length)
	{
		this.id = id;
		this.length = length;
		this.start = start;
	}
}
