package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Timers of TimerService: repeating, one-shot, cancelled, and rescheduled by combine's result.
 */
public class TimerServiceTest {

  private final Vector calls = new Vector();

  private Combiner recorder(final Object result) {
    return new Combiner() {
      public Object combine(Object handle, Object key) {
        calls.addElement(new Object[] { handle, key });
        return result;
      }
    };
  }

  @Test
  public void repeatsUntilCancelled() throws Exception {
    TimerService timers = TimerService.getInstance();
    Object handle = timers.schedule(recorder(null), "tick", 20);
    Thread.sleep(200);
    timers.cancel(handle);
    Thread.sleep(50);
    int n = calls.size();
    assertTrue("calls: " + n, n >= 3);
    Object[] first = (Object[]) calls.firstElement();
    assertSame(handle, first[0]);
    assertEquals("tick", first[1]);
    Thread.sleep(100);
    assertEquals(n, calls.size());
  }

  @Test
  public void cancelledOneShotAndRescheduledTimers() throws Exception {
    TimerService timers = TimerService.getInstance();
    timers.cancel(timers.schedule(recorder(null), "cancelled", 30));
    timers.schedule(recorder(null), "once", 10, false);
    Object later = timers.schedule(recorder(new Integer(1000)), "later", 10);
    Thread.sleep(200);
    timers.cancel(later);
    assertEquals(2, calls.size());
    assertEquals("once", ((Object[]) calls.elementAt(0))[1]);
    assertEquals("later", ((Object[]) calls.elementAt(1))[1]);
  }
}
