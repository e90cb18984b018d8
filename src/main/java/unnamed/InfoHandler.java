/*
 * Registers a task named Info with TimerService when built, refreshes all NetMeters each time
 * combine runs, and cancels the task on release.
 */
package unnamed;

public class InfoHandler implements Combiner
{
	public Object info;
	
	public InfoHandler()
	{
		info = TimerService.getInstance().schedule(this, "Info", 3000);
	}

	public void release()
	{
		TimerService.getInstance().cancel(info);
	}
	
	public Object combine(Object taskId, Object newTaskId)
	{
		NetMeter.updateAll();
		return null;
	}
}
