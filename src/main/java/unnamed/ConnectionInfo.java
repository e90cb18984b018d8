package unnamed;

/**
* A connection info struct holding a listener, a name and a time span.
*/
public class ConnectionInfo {

    /**
     * Fields are public and unchecked. Callers set and read them directly.
     */
    public Combiner listener;
    public String name;
    public long startTime;
    public long endTime;
};
