package unnamed;

/**
* Node of a singly linked list.
*/
public final class ChainNode {
				public int start;
				public int end;
				public int count;
				public Object value;
				public ChainNode next;
}
