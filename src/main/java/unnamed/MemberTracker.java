package unnamed;

/**
 * Remembers the sources for which this member is the receiver reporting the worst loss, so
 * their repairs are requested without a random delay.
 */
public class MemberTracker {

    private KeyedTable direct = new KeyedTable();

    public void trackDirect(int id) {
        direct.put(id, Boolean.TRUE);
    }

    public void trackOther(int id) {
        direct.remove(id);
    }

    public boolean isTracked(int id) {
        return direct.containsKey(id);
    }

    public void clear() {
        direct.clear();
    }
}
