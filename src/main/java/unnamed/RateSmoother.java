/*
 * Smooths a cumulative counter into a per-second rate by exponential smoothing; the first update
 * only records a baseline time and sample, and later updates fold in the rate since the last
 * accepted sample.
 */
package unnamed;

public class RateSmoother
{
    public double smoothing;
    public double value;
    public long lastTime;
    public int lastSample;

    public RateSmoother()
    {
        this(0.5);
    }

    public RateSmoother(double hysteresis)throws IllegalArgumentException
    {
        if(hysteresis < 0.0 || hysteresis > 1.0)
            throw new IllegalArgumentException();
        smoothing = hysteresis;
        lastTime = -1;
    }

    public void reset()
    {
        lastTime = -1;
        lastSample =0;
        value = 0;
    }

    public synchronized double update(int sample)
    {
        if(lastTime == -1){
            lastTime = System.currentTimeMillis();
            lastSample = sample;
            value =0;
            return value;
        }else{
            double rate =0;
            long now = System.currentTimeMillis();
            double secs = (now - lastTime)/1000.0;
            // Samples less than half a second apart are ignored, so the baseline time and sample
            // stay unchanged.
            if(secs<=0.5)
                return value;
            double diff = (double)(sample - lastSample);
            // With smoothing 0.5, value 10 and a diff of 40 over 2 s, the new value is
            // 10+0.5*(20-10)=15; a negative diff leaves rate at 0, so value drops to 0.
            if(diff >=0)
                rate = value +  smoothing * (diff / secs - value);
            value = rate;
            lastSample =sample;
            lastTime = now;
            return value;
        }
    }

    public double getValue(){
        return value;
    }
}
