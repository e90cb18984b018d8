package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;

/**
 * <p>Title: ProgressOverlay</p>
 * <p>Description: Progress Task indicator painted over a PageView</p>
 */
public class ProgressOverlay implements Combiner {

	public static final int PROGRESS_MAX = 100;
	public static final int DEFAULT_DELAY = 300;

	private static final JProgressBar progressBar;
	private static TimerService timer;
	private static Color textColor, fillColor, fadeColor;
	private static int fadeWidth;
	private static FontMetrics fontMetrics;

	private Object timerHandle;
	private WhiteboardFrame host;
	private PageView view;
	private Page document;
	private Integer delay;
	private Task currentTask;
	private Vector tasks;
	private Rectangle bounds, lastViewRect, dirtyRegion;

	static {
		progressBar = new JProgressBar();
		progressBar.setMaximum(PROGRESS_MAX);
		progressBar.setBorder(BorderFactory.createEtchedBorder());
		progressBar.setBorderPainted(true);
		Dimension d = progressBar.getPreferredSize();
		progressBar.setPreferredSize(d);
		progressBar.setSize(d);
		timer = TimerService.getInstance();

		textColor = Color.black;
		fillColor = Color.white;
		fadeColor = new Color(255, 255, 255, 0);
		fadeWidth = 20;
		fontMetrics = progressBar.getToolkit().getFontMetrics(progressBar.getFont());
	}

	public ProgressOverlay(WhiteboardFrame host, PageView view, Page document) {
		this.host = host;
		this.view = view;
		this.document = document;
		delay = new Integer(DEFAULT_DELAY);
		tasks = new Vector();
		bounds = new Rectangle(progressBar.getSize());
		lastViewRect = new Rectangle();
		dirtyRegion = new Rectangle();
	}

	public void setDelay(int delay) {
		this.delay = new Integer(delay);
	}

	/**
	 * Adds a specific task to this overlay
	 */
	public synchronized void addTask(Task task) {
		// Duplicates are found through equals. A duplicate refreshes the queued entry instead of
		// being added.
		int index = tasks.indexOf(task);

		// Don't allow duplicate tasks
		if (index == -1) {
			// Update the head (visible) Task for trackers
			if (task instanceof ProgressTracker) {
				// Trackers go to the front. If another task is current, the tracker replaces it at
				// once.
				tasks.insertElementAt(task, 0);

				// Make the tracker the visible task at once
				if (currentTask != null) {
					currentTask = task;
					currentTask.start();
				}
			} else
				tasks.addElement(task);
		} else
			((Task) tasks.elementAt(index)).copyFrom(task);

		// Schedule the task
		if (currentTask == null) {
			// Only the first task starts the timer. Later adds keep the existing handle, so each
			// overlay has one schedule.
			currentTask = task;
			if (timer == null) timer = TimerService.getInstance();
			if (timerHandle == null)
				timerHandle = timer.schedule(this, this, delay.intValue());
		}
	}

	/**
	 * Removes a specific task from this overlay and performs
	 * any final tasks appropriate.
	 */
	public synchronized void removeTask(Task task) {
		// Removing the current task advances the queue. Either way the removed task is handled.
		if (task.equals(currentTask))
			nextTask();
		else
			tasks.remove(task);
		task.handle(host);
	}

	public boolean isActive() {
		return (currentTask != null);
	}

	/**
	 * Immediately draws the progress indicator on the specified graphics
	 * object, if the current task is ready. This is intended to be called
	 * by the view that is holding this progress overlay.
	 */
	public void paintOverlay(Graphics2D g) {
		Task task = currentTask;
		if (task != null) {
			updateBounds();

			// The clip and origin are set to the overlay's corner.
			Graphics2D g2 = (Graphics2D) g.create(bounds.x, bounds.y,
					bounds.width, bounds.height);
			int progress = task.getProgress();
			// A progress of 0 or less shows an indeterminate bar.
			if (progress > 0) {
				progressBar.setIndeterminate(false);
				progressBar.setValue(progress);
			} else
				progressBar.setIndeterminate(true);

			// Draw the task name, if any
			String name = task.getName();
			if (name != null) {
				int w = fontMetrics.stringWidth(name);
				g2.setColor(fillColor);
				// The fade runs from white to transparent, starting 3 pixels before the end of the
				// text.
				w -= 3;
				g2.fillRect(0, 0, w, fontMetrics.getAscent() + fontMetrics.getDescent() + 4);
				g2.setPaint(new GradientPaint(w, 0, fillColor,
						bounds.width, 0, fadeColor));
				g2.fillRect(w, 0, bounds.width - w,
						fontMetrics.getAscent() + fontMetrics.getDescent() + 4);
				g2.setPaint(null);

				g2.setColor(textColor);
				g2.setFont(progressBar.getFont());
				g2.drawString(name, 2, fontMetrics.getAscent() + 2);

				g2.translate(0, fontMetrics.getAscent() + fontMetrics.getDescent() + 4);
			}
			progressBar.paint(g2);
			g2.dispose();
			// The task is stopped after each paint. The next timer tick starts it again.
			task.stop();
		}
	}

	private void updateBounds() {
		Rectangle vr = host.getVisibleArea();
		Dimension d = progressBar.getSize();
		bounds.setLocation(vr.x + (vr.width - d.width) / 2,
				vr.y + (vr.height - d.height) / 2);

		// When the visible area moves, the dirty region restarts at the new bounds.
		if (!vr.equals(lastViewRect)) {
			lastViewRect.setBounds(vr);
			dirtyRegion.setBounds(bounds);
		}
	}

	/**
	 * This is the timer's callback:
	 * update the display with the current task's progress.
	 */
	public synchronized Object combine(Object o, Object arg) {
		// This acts only on callbacks scheduled with this overlay as the argument.
		if (arg != this) return null;

		Task task = currentTask;
		if (task != null) {
			task.start();

			Rectangle r = new Rectangle(bounds.getLocation(), progressBar.getSize());

			// Include the size of the task name, if any
			String name = task.getName();
			if (name != null) {
				// The bounds widen to fit the name plus 4 pixels and the fade strip, and grow by
				// one text line.
				r.width = Math.max(r.width, fontMetrics.stringWidth(name) + 4 + fadeWidth);
				r.height = r.height + fontMetrics.getAscent() + fontMetrics.getDescent() + 4;
			}
			bounds.setBounds(r);

			// Avoid redrawing if the view shows another page
			if (document == null || view.getDocument() == document) {
				// The union of old and new bounds is repainted to erase the previous drawing.
				// After that, only the current bounds are tracked.
				dirtyRegion.add(bounds);
				view.repaint(dirtyRegion);
				dirtyRegion.setBounds(bounds);
			}

			// Finish every completed task in turn
			do {
				// An unfinished task keeps the timer running. Finished tasks are handled one after
				// another in the same tick.
				if (currentTask.getProgress() < PROGRESS_MAX) return delay;
				currentTask.handle(host);
			} while (nextTask());

			// Avoid redrawing if the view shows another page
			if (document == null || view.getDocument() == document) {
				view.repaint(dirtyRegion);
			}
		}

		return delay;
	}

	/**
	 * @return true if another task has become the current one
	 */
	private synchronized boolean nextTask() {
		// The timer is cancelled as soon as the queue empties.
		tasks.remove(currentTask);
		if (tasks.isEmpty()) {
			currentTask = null;
			timer.cancel(timerHandle);
			timerHandle = null;
		} else {
			currentTask = (Task) tasks.firstElement();
			currentTask.start();
			return true;
		}
		return false;
	}

}
