package prineto.agent.audio;

/**
 * Hands out the implementation of an audio interface by the interface's
 * name. The implementation is the class of the same name with "Impl"
 * appended.
 */
public final class Provider
{
    private static Provider instance = null;

    private Provider()
    {
    }

    public static synchronized Provider getInstance()
    {
        if (instance == null)
            instance = new Provider();
        return instance;
    }

    /**
     * Creates the implementation of the named interface. What its constructor throws is passed
     * on, so a caller sees why no implementation could be made.
     */
    public Object create(String name)
    {
        try
        {
            return Class.forName(name + "Impl").newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("No implementation of " + name + ": " + e);
        }
    }
}
