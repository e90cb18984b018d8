package unnamed;

/**
 * <p>Title: DeviceItem</p>
 * <p>Description: A wrapper class for a combo box entry that displays
 * a name and keeps the index of the entry.</p>
 */
public class DeviceItem
{
    /**
     * Position in the device list; the no-device placeholder also uses 0.
     */
    public int index;
    public String name;

    public DeviceItem(String name, int index) {
        this.index = index;
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
