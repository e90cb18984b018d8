package prineto.nativeinterface;

/**
 * Prineto extension of the <code>Thread</code> object that records
 * the native id of the system thread once it runs.
 * 
 */
public class PrinetoThread extends Thread{ 
	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(){
		super();
	}
	
	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(Runnable target) {
		super(target);
	}
	
	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(ThreadGroup group, Runnable target){
		super(group, target);
	}

	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(String name){
		super(name);
	}
	
	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(ThreadGroup group, String name){
		super(group, name);
	}

	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(Runnable target, String name){
		super(target, name);
	}
	
	/**
	 * Constructs a new <code>PrinetoThread</code>. Read the API
	 * documenation in the <code>Thread</code> class for further information.
	 * @see java.lang.Thread */
	public PrinetoThread(ThreadGroup group, Runnable target, String name){
		super(group, target, name);
	}

	/**
	 * The id is read inside run because getThreadId is static and reports the thread that calls
	 * it. Reading it in a constructor would record the creating thread instead.
	 */
	public void run(){
		// If mThread failed to load, id keeps its default of 0, which getNativeId then returns.
		if (loaded)
			id= getThreadId();
		// Runs the Runnable given to the constructor, if any. The id is already recorded before
		// user code starts.
		super.run();
	}

	/**
	 * Return the native ID of the thread once it has started,
	 * returns 0 otherwise. */
	public int getNativeId(){
		// Returns 0 before run has begun and whenever the native library is missing.
		return id;
	}

	/**
	 * Get the native pthread_t id of this thread.
	 * 
	 * @return The native thread id */
	public static native int getThreadId();
	
	/** The pthread identifier of the system-thread */
	private int id;
	
	/** Library name */
	private static final String LIBRARY_NAME= "mThread";
	
	/** Loaded? */
	public static boolean loaded= false;
	
	static{
		// Only UnsatisfiedLinkError is handled. A missing library leaves loaded false and the
		// thread still runs, just without a native id.
		try{
			System.loadLibrary(LIBRARY_NAME);
			loaded= true;
		} catch(UnsatisfiedLinkError e){
			loaded= false;
		}
	}
	
}

// vim: set shiftwidth=4 tabstop=4 smartindent:
