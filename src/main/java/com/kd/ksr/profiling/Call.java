package com.kd.ksr.profiling;

import com.norlelio.profiling.IllegalProfilerStateException;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This class represents the context of a method executing on the profiler
 * object. The context consists of a list of recordings that the method has
 * added itself to. The method can then use its call object to set attributes
 * on each profile as well as to add itself as needed.
 */
public class Call 
{
    private static final Logger logger = Logger.getLogger(Call.class);
	private final String name;
	/**
	 * Stays null until the first addRecording, so a call made with no active profiler holds no
	 * recordings and its setAttribute and stop do nothing.
	 */
	private HashSet<Recording> recordings;
	
	/**
	 * Create a new call object with the given name.
	 * 
	 * @param name
	 */
	public Call(String name)
	{
		this.name = name;
	}
	
	/**
	 * Add a recording to this call object.
	 * 
	 * @param recording
	 */
	public void addRecording(Recording recording)
	{
		if (this.recordings == null)
		{
			// Being a set, adding the same recording twice keeps one entry, so stop is sent to its
			// profiler only once.
			this.recordings = new HashSet<Recording>();
		}
		
		this.recordings.add(recording);
	}
	
	/**
	 * Return the recordings.
	 * 
	 * @return
	 */
	public HashSet<Recording> getRecordings()
	{
		return this.recordings;
	}
		
    /**
     * Set an attribute for all recordings that are part of this call.
     * 
     * @param key
     * @param value
     */
	public void setAttribute(String key, String value)
	{
		if (this.recordings != null)
		{
			for (Recording recording : this.recordings)
			{
				// The attribute goes to the whole profiler of each recording, not to one call
				// within it.
				recording.getProfiler().setAttribute(key, value);
			}
		}
	}
	
	/**
	 * Calls the stop() method of the profiler of each recording whose root
	 * call is still valid.
	 */
	public void stop()
	{
		if (this.recordings != null)
		{
			for (Recording recording : this.recordings)
			{
				if (recording.isRootCallValid())
				{
					try
					{
						// Element 2 of the stack trace is the method that called stop(), after
						// getStackTrace and stop itself.
						recording.getProfiler().stop(this.name, Thread.currentThread().getStackTrace()[2]);
					}
					catch (IllegalProfilerStateException e)
					{
						recording.addIllegalProfilerStateException(e);
						// After one illegal state, later stops on this recording are skipped until
						// startRoot marks the root call valid again.
						recording.setRootCallValid(false);
						if (logger.isTraceEnabled())
						{
							logger.trace("ILLEGAL PROFILER STATE - " + e.toString());
						}
					}
				}
			}
		}
	}
}
