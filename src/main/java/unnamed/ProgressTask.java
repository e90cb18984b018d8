/*
 * Implements Task with only a name and a whole-number percentage. Its lifecycle and handle methods
 * do nothing, and the constructor still calls start().
 */
package unnamed;

public class ProgressTask implements Task {
    private int progress;
    private String name;

    public ProgressTask(String name) {
        this.name = name;
        start();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(double value) {
        // Takes a fraction and stores a rounded percent, so 0.456 becomes 46.
        progress = (int) Math.round(100 * value);
    }

    public void start() {
    }

    public void stop() {
    }

    public void copyFrom(Task other) {
        // Copies only the name from another ProgressTask; progress is left as it is.
        if (other != this && other instanceof ProgressTask) {
            ProgressTask progressTask = (ProgressTask) other;
            this.name = progressTask.name;
        }
    }

    public void handle(WhiteboardFrame frame) {
    }

    public String getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }
}
