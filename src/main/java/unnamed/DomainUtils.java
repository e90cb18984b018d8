package unnamed;

public class DomainUtils
{
    /**
     * Constructor
     */

    public DomainUtils()
    {
    }

    /** Returns the domain part of the local cname. */

    public static String getLocalDomain()
    {
        return getDomain(NetUtil.getCname());
    }

    /**
     * Returns the part after '@' of the given name, using the local cname
     * if the name is null or has no '@'.
     */

    public static String getDomain(String dnsName)
    {
        if (dnsName == null || dnsName.indexOf('@') == -1) {
            dnsName = NetUtil.getCname();
        }

        // For "a@b" this yields "b". If the cname itself has no '@', indexOf gives -1 and the
        // result is the whole cname.
        return dnsName.substring(dnsName.indexOf('@') + 1);
    }
}
