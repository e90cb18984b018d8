package unnamed;

/**
 * Holds a target frame rate and the frame interval that goes with it.
 */
public class RateLimiter
{
    private int frameRate;

    public RateLimiter(int frameRate) {
        setFrameRate(frameRate);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * The interval between frames in milliseconds, e.g. 40.0 at 25 fps.
     */
    public double getFrameInterval() {
        return 1000.0 / frameRate;
    }
}
