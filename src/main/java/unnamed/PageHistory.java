package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The history of pages and frames for a browser instance.
 *
 */
public class PageHistory
{
    /**
     * The URLs for individual frames.
     * The value is a "BrowserHistoryItem", the name of the frame is the key.
     */
    public Hashtable frames;

    public BrowserHistoryItem current;
    public Stack backStack = new Stack();
    public Stack forwardStack = new Stack();

    public final static boolean DEBUG = false;

    public PageHistory()
    {
        frames = new Hashtable();
        current = null;
    }

    /**
     * Makes newPage current and pushes the old current page onto backStack. A "_top" navigation
     * clears the frame table. A frame navigation records the page under its frame name, and the
     * first page seen for a frame since the last clear is flagged isDefault. newPage must not be
     * null.
     */
    public synchronized void navigateTo(BrowserHistoryItem newPage)
    {
        // If the requested page already is current, do nothing.
        if (newPage.equals(current)) return;

        if (newPage.frame.equals("_top"))
        {
            frames.clear();
        }
        else
        {
            boolean old = frames.containsKey(newPage.frame);
            frames.put(newPage.frame, newPage);
            // Only the first page stored for a frame name is flagged. Later pages in the same
            // frame keep whatever isDefault they arrived with.
            if (!old) newPage.isDefault = true;
        }

        if (current != null && !newPage.equals(current))
            backStack.push(current);
        current = newPage;

        // Default pages and an empty forward stack leave forward history untouched.
        if (forwardStack.isEmpty() || newPage.isDefault) return;

        // If the new page is the next forward entry, it is consumed as if goForward had been
        // called. Any other page discards all forward history.
        if (!newPage.equals(forwardStack.peek()))
        {
            forwardStack.clear();
        }
        else
        {
            forwardStack.pop();
        }
    }

    /**
     * Checks if the local page to be unloaded should be removed from the
     * history. If it is the current page, it will be removed and the previous
     * page will be marked current, which in turn will cause history.go(-1) to
     * go back to the correct page.
     */
    public synchronized boolean popIfCurrent(
        BrowserHistoryItem localPageToUnload)
    {
        // The replacement current page comes from the top of backStack if there is one, otherwise
        // from forwardStack, otherwise null. The popped item is not pushed back onto the other
        // stack.
        if (localPageToUnload.equals(current))
        {
            if (backStack.isEmpty())
            {
                if (forwardStack.isEmpty())
                {
                    // TODO: Expect a navigateTo() to follow soon.
                    current = null;
                }
                else
                {
                    current = (BrowserHistoryItem) forwardStack.pop();
                }
            }
            else
            {
                current = (BrowserHistoryItem) backStack.pop();
            }

            return true;
        }

        return false;
    }

    /**
     * Goes back in the history with a -1 delta.
     */
    public synchronized BrowserHistoryItem[] goBack()
    {
        // Returns the back items to reload, oldest first, or null when there is no back history or
        // only default pages remain.
        if (backStack.isEmpty()) return null;

        BrowserHistoryItem[] ret;

        Vector tempStack = new Vector();

        // Default pages are skipped: they are popped and dropped, and never reach forwardStack. If
        // this runs out, backStack is left empty and current holds the last popped page.
        if (current.isDefault)
        {
            while (!backStack.isEmpty() && current.isDefault)
            {
                current = (BrowserHistoryItem)backStack.pop();
            }
            if (current.isDefault)
            {
                // We've basically run out of history.
                // Something is wrong.
                System.err.println("Error in history handling.");
                return null;
            }
            if (backStack.isEmpty()) return null;

            // These handles are calculated in a "backwards" way.
            for (int c = backStack.size()-1; c >= 0; c--)
            {
                BrowserHistoryItem bhi =
                    (BrowserHistoryItem)backStack.elementAt(c);

                if (bhi.frame.equals(current.frame))
                {
                    bhi.isImportant = true;
                    tempStack.insertElementAt(bhi, 0);
                    break;
                }
                else
                {
                    // If the frame of this history item was previously used,
                    // then mark this handle as unimportant (don't preLoad).

                    // It is important if the frame was not found previously.
                    boolean exists = false;
                    for (int d = 0; d < tempStack.size(); d++)
                    {
                        BrowserHistoryItem bhi2 =
                            (BrowserHistoryItem) tempStack.elementAt(d);
                        if (bhi2.frame.equals(bhi.frame))
                        {
                            exists = true;
                            break;
                        }
                    }

                    bhi.isImportant = !exists;
                    tempStack.insertElementAt(bhi, 0);
                }
            }
        }
        else
        {
            // These handles are calculated in a "backwards" way.
            for (int c = backStack.size()-1; c >= 0; c--)
            {
                BrowserHistoryItem bhi =
                    (BrowserHistoryItem)backStack.elementAt(c);

                if (bhi.frame.equals(current.frame))
                {
                    bhi.isImportant = true;
                    tempStack.insertElementAt(bhi, 0);
                    break;
                }
                else
                {
                    // If the frame of this history item was previously used,
                    // then mark this handle as unimportant (don't preLoad).

                    // It is important if the frame was not found previously.
                    boolean exists = false;
                    for (int d = 0; d < tempStack.size(); d++)
                    {
                        BrowserHistoryItem bhi2 =
                            (BrowserHistoryItem) tempStack.elementAt(d);
                        if (bhi2.frame.equals(bhi.frame))
                        {
                            exists = true;
                            break;
                        }
                    }

                    bhi.isImportant = !exists;
                    tempStack.insertElementAt(bhi, 0);
                }
            }
        }

        forwardStack.push(current);

        // The new current page is the former top of backStack, which the loop above also placed
        // last in tempStack.
        current = (BrowserHistoryItem) backStack.pop();

        // Going back through any "_top" page resets the frame table.
        for (int c = 0; c < tempStack.size(); c++)
        {
            if (((BrowserHistoryItem)
                tempStack.elementAt(c)).frame.equals("_top"))
            {
                frames.clear();
                break;
            }
        }

        ret = new BrowserHistoryItem[tempStack.size()];
        tempStack.copyInto(ret);

        return ret;
    }

    /**
     * Goes forward in the history with a +1 delta.
     */
    public synchronized BrowserHistoryItem goForward()
    {
        // Frame table entries are not updated on a forward step.
        if (forwardStack.isEmpty()) return null;

        if (current != null) backStack.push(current);
        current = (BrowserHistoryItem)forwardStack.pop();

        return current;
    }

    /**
     * Check if it's possible to go back in history using a -1 delta.
     */
    public boolean hasBack()
    {
        return !backStack.isEmpty();
    }

    /**
     * Check if it's possible to go forward in history using a +1 delta.
     */
    public boolean hasForward()
    {
        return !forwardStack.isEmpty();
    }

}
