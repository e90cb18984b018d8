/*
 * Draws a stack of thin progress bars, one per file transfer, each coloured by its MIME type.
 * addItem records transfers in a bounded list and starts a timer when the list goes from empty to
 * one entry. The timer callback cancels that timer once the list is empty and otherwise just
 * repaints. paint draws each bar and drops completed transfers after their final draw. addItem,
 * paint, the callback and clearItems all synchronize on the lock object.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

public class TransferProgressPanel extends JComponent implements Combiner {
    public int maxItems;
    public Vector items;
    public long timeoutMs;
    public TimerService scheduler;
    /**
     * Null until the first transfer is added, and null again after clearItems.
     */
    public Object timerHandle;
    public Object lock = new Object();

    public TransferProgressPanel() {
        // By default ten transfers are kept and a timeout of 100 ms is passed to the scheduler.
        this(10, 100);
    }

    public TransferProgressPanel(int maxItems, long timeoutMs) {
        this.maxItems = maxItems;
        this.timeoutMs = timeoutMs;
        items = new Vector(maxItems);
        scheduler = TimerService.getInstance();
    }

    public void addItem(Transfer fileTransfer) {
        int index;
        synchronized (lock) {
            // indexOf uses equals, so a transfer equal to one already listed replaces it and keeps
            // its position.
            if ((index = items.indexOf(fileTransfer)) == -1) {
                items.addElement(fileTransfer);
                if (items.size() == 1) {
                    // Scheduled only when the list goes from empty to one entry, not on each
                    // addition.
                    timerHandle = scheduler.schedule(this, "FileDisplay", (int)timeoutMs);
                }
                // Oldest entries are dropped beyond maxItems.
                while (items.size() > maxItems) {
                    // Example: with maxItems 10, adding an eleventh transfer removes the entry at
                    // index 0.
                    items.removeElementAt(0);
                }
            } else {
                items.setElementAt(fileTransfer, index);
            }
        }
    }

    public int getItemCount() {
        return items.size();
    }

    // Timer callback: stops the timer once no transfers remain, then repaints.
    public Object combine(Object data, Object token) {
        synchronized (lock) {
            if (items.isEmpty()) {
                clearItems();
            }
        }

        repaint();

        return null;
    }

    public void paint(Graphics g) {
        int yOffset = 0;
        int width = getSize().width;
        int filledWidth;

        synchronized (lock) {
            // Iterates over a copy because completed transfers are removed from items inside the
            // loop.
            Enumeration enumeration = ((Vector)items.clone()).elements();
            while (enumeration.hasMoreElements()) {
                Transfer fileTransfer = (Transfer)enumeration.nextElement();
                // A completed transfer is drawn full width once, unless it was stopped, and is
                // then removed, so it is gone on the next repaint.
                if (fileTransfer.isComplete()) {
                    g.setColor(colorForType(fileTransfer.mimeType));
                    if (!fileTransfer.stopped) {
                        g.fillRect(0, yOffset, width, 2);
                    }
                    items.removeElement(fileTransfer);
                } else if (fileTransfer.isAborted()) {
                    g.setColor(Color.black);
                    g.fillRect(0, yOffset, width, 2);
                } else {
                    g.setColor(colorForType(fileTransfer.mimeType));
                    // Example: 250 of 1000 bytes on a 50-pixel width gives 0.25 * 50 = 12.5, which
                    // is truncated to 12.
                    filledWidth = (int)(fileTransfer.receivedBytes /
                                   (float)fileTransfer.size * width);
                    if (fileTransfer.stopped) {
                        // A stopped transfer is filled from the received position to the right
                        // edge instead of from the left.
                        g.fillRect(filledWidth, yOffset, width, 2);
                    } else {
                        g.fillRect(0, yOffset, filledWidth, 2);
                    }
                }
                // Each row is 2 pixels high with a 1-pixel gap, so row n starts at y = 3n.
                yOffset += 3;
            }
        }
    }

    public Color colorForType(String string) {
        Color result;

        // Matching is a case-insensitive prefix test. Null and unknown types get yellow; for
        // example "Image/PNG" becomes "image/png" and gets red.
        if (string == null) {
            return Color.yellow;
        }

        string = string.toLowerCase();

        if (string.startsWith("text/html")) {
            result = Color.green;
        } else if (string.startsWith("image")) {
            result = Color.red;
        } else if (string.startsWith("audio")) {
            result = Color.blue;
        } else {
            result = Color.yellow;
        }

        return result;
    }

    public void clearItems() {
        synchronized (lock) {
            items.removeAllElements();
            // Cancelling here means the next addItem onto an empty list schedules a fresh timer.
            if (timerHandle != null) {
                scheduler.cancel(timerHandle);
                timerHandle = null;
            }
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(50, 15);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
