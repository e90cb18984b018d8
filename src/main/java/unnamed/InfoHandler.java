package unnamed;

public class InfoHandler implements CacheHandler
{
	public Object info;
	
	public InfoHandler()
	{
		// The returned handle is kept so release() can cancel this schedule.
		info = TaskScheduler.getInstance().schedule(this, "Info", 3000);
	}

	public void release()
	{
		TaskScheduler.getInstance().cancel(info);
	}
	
	public Object combine(Object taskId, Object newTaskId)
	{
		MeterBar.updateAll();
		return null;
	}
}
