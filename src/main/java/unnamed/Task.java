package unnamed;

/**
 * Contract for named jobs with start/stop calls, percentage progress and frame handling.
 */
public interface Task {
    void start();

    void stop();

    void copyFrom(Task task);

    void handle(WhiteboardFrame frame);

    String getName();

    int getProgress();

    boolean equals(Object other);
}
