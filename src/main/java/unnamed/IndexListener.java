package unnamed;

/**
 * Answers the requests of the chapter index window (IndexWindow.EVENT_*): select a time (0x200),
 * query the current time (0x201), load (0x202) and save (0x203) the index.
 */
public interface IndexListener {
    public int apply(int operator, int operand);
}
