/*
 * Runs two timed tasks for one shared instance through TimerService, which calls combine with the
 * tag each timer was scheduled with. flushTag, on a delay of 10000, prunes the listener list.
 * updateTag, on a delay of 2000, sends the source element's pending operations as one batch to the
 * Whiteboard sink. start schedules whichever timer is not yet scheduled, and stop cancels both and
 * clears the listeners, so the pair can be started again.
 */
package unnamed;

import java.util.Vector;

public class Ticker implements Combiner
{

    private static final Object flushTag = new Object();
    private static final Object updateTag = new Object();
    private static final int FLUSH_DELAY = 10000;
    private static final int UPDATE_DELAY = 2000;
    private static Ticker instance;
    private WhiteboardFrame board;
    private Whiteboard opSink;
    private Vector listeners;
    private Element2 source;
    private Object flushTimer;
    private Object updateTimer;

    private Ticker()
    {
        listeners = new Vector();
    }

    public static synchronized Ticker getInstance()
    {
        if(instance == null)
            instance = new Ticker();
        return instance;
    }

    public void setBoard(WhiteboardFrame board)
    {
        this.board = board;
    }

    public void setOpSink(Whiteboard sink2)
    {
        opSink = sink2;
    }

    public void setSource(Element2 source)
    {
        this.source = source;
    }

    public void start()
    {
        if(flushTimer == null)
            flushTimer = TimerService.getInstance().schedule(this, flushTag, 10000);
        if(updateTimer == null)
            updateTimer = TimerService.getInstance().schedule(this, updateTag, 2000);
    }

    public void stop()
    {
        listeners.clear();
        if(flushTimer != null)
        {
            TimerService.getInstance().cancel(flushTimer);
            flushTimer = null;
        }
        if(updateTimer != null)
        {
            TimerService.getInstance().cancel(updateTimer);
            updateTimer = null;
        }
    }

    public void addListener(Element2 listener)
    {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * An element stays only while it has been marked active again since the last pass, and each
     * pass clears the flag. Inactive elements are dropped; one flagged for pending removal also
     * has that flag cleared and is removed from the board when a board is set. Iterating from the
     * end keeps removals from shifting unvisited indices.
     */
    private void refreshListeners()
    {
        synchronized(listeners)
        {
            for(int i = listeners.size() - 1; i >= 0; i--)
            {
                Element2 element = (Element2)listeners.get(i);
                if(element.isActive())
                {
                    element.setActive(false);
                    continue;
                }
                listeners.remove(i);
                if(element.isPendingRemoval())
                {
                    element.setPendingRemoval(false);
                    if(board != null)
                        board.removeElement(element);
                }
            }

        }
    }

    private void flushSource()
    {
        // Nothing is sent unless there is a source with operations and a sink to take them.
        if(source != null && source.hasOperations() && opSink != null)
        {
            Operation flush[] = source.getOperations();
            if(flush != null)
                opSink.sendBatch(flush, 0);
        }
    }

    /**
     * Tags are compared by identity, other tags are ignored, and the result is always null.
     */
    public Object combine(Object t1, Object t2)
    {
        if(t2 == flushTag)
            refreshListeners();
        else
        if(t2 == updateTag)
            flushSource();
        return null;
    }

}
