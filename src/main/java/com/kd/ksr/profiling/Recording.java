/*
 * Holds one profiling session: an id built from a prefix and the start time, its own or a shared
 * profiler, start and end times, the most recent profiler state exceptions, and a flag saying
 * whether the root call can still be stopped. Profiler creates and stores these, startRoot sets
 * the flag, and Call.stop clears it and logs an exception when the profiler rejects a stop.
 */
package com.kd.ksr.profiling;

import com.norlelio.profiling.IllegalProfilerStateException;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;

public class Recording {
	/**
	 * addIllegalProfilerStateException trims the list back to this size, so at most 100 exceptions
	 * are kept.
	 */
	public static final Integer MAX_ILLEGAL_PROFILER_STATE_EXCEPTIONS = 100;
	
	private final String id;
	private final String prefix;
	private final com.norlelio.profiling.Profiler profiler;
	private final Date startDate;
	private final LinkedList<IllegalProfilerStateException> illegalProfilerStateExceptions = new LinkedList<IllegalProfilerStateException>();
	private Date endDate;
	private boolean rootCallIsValid = false;
	
	public Recording(String prefix) {
		startDate = new Date();
		this.prefix = prefix;
		// The timestamp only goes down to the second, so two recordings with the same prefix
		// started within one second get the same id, and Profiler's map keeps only the later one.
		this.id = prefix + "-" + DateFormatUtils.format(startDate, "yyyyMMddHHmmss");
		profiler = new com.norlelio.profiling.Profiler();
	}
	
	/**
	 * Uses the given profiler instead of creating one; Profiler builds its global recording this
	 * way so it shares the global profiler.
	 */
	public Recording(String prefix, com.norlelio.profiling.Profiler profiler) {
		startDate = new Date();
		this.prefix = prefix;
		this.id = prefix + "-" + DateFormatUtils.format(startDate, "yyyyMMddHHmmss");
		this.profiler = profiler;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public String getId() {
		return id;
	}
	
	public List<IllegalProfilerStateException> getIllegalProfilerStateExceptions() {
		return illegalProfilerStateExceptions;
	}
	
	public com.norlelio.profiling.Profiler getProfiler() {
		return profiler;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void addIllegalProfilerStateException(IllegalProfilerStateException exception) {
		illegalProfilerStateExceptions.add(exception);
		// Adding the 101st exception pushes the size over the cap, and the oldest entry is then
		// dropped.
		if (illegalProfilerStateExceptions.size() > MAX_ILLEGAL_PROFILER_STATE_EXCEPTIONS)
		{
			illegalProfilerStateExceptions.removeFirst();
		}
	}
	
	public void end() {
		endDate = new Date();
	}

	public String getDisplayId()
	{
		return this.prefix + " " + DateFormatUtils.format(this.startDate, "yyyy-MM-dd HH:mm:ss");
	}

    public String getEndTimeIso8601() {
		// Returns null while the recording is still running; otherwise gives the UTC end time with
		// a literal Z appended.
		return isActive() ? null : DateFormatUtils.formatUTC(endDate  , "yyyy-MM-dd'T'HH:mm:ss") + "Z";
	}
	
	public String getStartTimeIso8601() {
    	return DateFormatUtils.formatUTC(startDate, "yyyy-MM-dd'T'HH:mm:ss") + "Z";
	}
	
	public boolean isActive() {
		return endDate == null;
	}
	
    /**
     * If this method returns true, it means that the size of the activeCallStack
     * is greater than 0, and thus it is safe to start the call on the 
     * profiler's activeCallStack (to keep the call in scope.)
     * 
     * @return
     */
    public boolean isRootCallStarted() {
        // Profiler.start nests a call on this recording only when this returns true.
        return this.isRootCallValid() && this.profiler.getActiveCallStack().size() > 0;
    }
    
    /**
     * If this method returns true, it means that the root call has valid 
     * symmetry.
     * 
     * @return
     */
    public boolean isRootCallValid() {
        return this.rootCallIsValid;
    }
    
    public void setRootCallValid(boolean rootCallIsValid) {
        this.rootCallIsValid = rootCallIsValid;
    }
}
