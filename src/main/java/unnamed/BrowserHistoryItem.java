/*
 * Records a URL with the frame it targets, using "_top" when no frame is given. equals and
 * hashCode use only url and frame, so two items that differ only in isDefault or isImportant count
 * as the same entry. toString adds both flags for display.
 */
package unnamed;

public class BrowserHistoryItem {
    public String frame;
    public String url;
    public boolean isDefault;
    public boolean isImportant;

    public BrowserHistoryItem(String _url, String _frame) {
        url = _url;

        if(_frame != null)
            frame = _frame;
        else
            frame = "_top";
    }


    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof BrowserHistoryItem))
            return false;

        BrowserHistoryItem b_obj = (BrowserHistoryItem) obj;

        if(url.equals(b_obj.url) && frame.equals(b_obj.frame))
            return true;

        return false;
    }

    public int hashCode() {
        // Uses the same two fields as equals with the usual 31 multiplier, so items that compare
        // equal share a hash.
        int h = (url == null) ? 0 : url.hashCode();
        return 31 * h + ((frame == null) ? 0 : frame.hashCode());
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("BrowserHistoryItem(");
        buffer.append("frame=").append(frame);
        buffer.append(", url=").append(url);

        if(isDefault)
            buffer.append(", default");
        else
            buffer.append(", normal");

        if(isImportant)
            buffer.append(", Imp");
        else
            buffer.append(", unImp");

        buffer.append(')');

        return buffer.toString();
    }
}
