package com.kd.ksr.profiling;

import com.norlelio.profiling.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a wrapper around the com.norlelio.profiling.Profiler class,
 * which extends that functionality. The primary enhancement is to
 * allow multiple recordings to occur.
 */
public class Profiler {	
	public static final String RECORDING_ID_SESSION_ATTRIBUTE = "com.kd.ksr.profiling.RecordingId";
	private static boolean GLOBAL_ANALYTICS_ENABLED = false;
	/**
	 * Shared by all threads; the global recording wraps this same profiler instance.
	 */
	private static com.norlelio.profiling.Profiler globalProfiler = new com.norlelio.profiling.Profiler();
	private static Recording globalRecording = new Recording("Server Recording", globalProfiler);
	/**
	 * Shared across threads through a synchronized map; insertion order keeps recordings in the order
	 * they were started.
	 */
	private static Map<String, Recording> recordings = Collections.synchronizedMap(new LinkedHashMap<String, Recording>());
	/**
	 * Each thread has its own active recording, so a recording started on one thread is not seen
	 * by calls made on others.
	 */
	private static final ThreadLocal activeRecording = new ThreadLocal();

	/**
	 * Clears the active recording associated with this thread. 
	 */
	public static void clearActiveRecording() {
		Profiler.activeRecording.remove();
	}
	
	/**
	 * Completely clear all the stored recordings on a profiler.
	 */
	public static void clearRecordings() {
		recordings.clear();
		// Clears the active recording only on the calling thread; other threads keep theirs even
		// though the map is now empty.
		setActiveRecording(null);
	}
	
	/**
	 * Returns the Recording object associated with the recording id, or null
	 * if no recording is found. 
	 */
	public static Recording getRecording(String recordingId) {
		return recordings.get(recordingId);
	}
	
	public static Recording getActiveRecording() {
		return (Recording)Profiler.activeRecording.get();
	}
	
	/**
	 * Removes the recording associated with the given recording id. If no 
	 * recording is present with the key the method call will not throw an 
	 * exception.
	 * 
	 * @param recordingId The id of the recording to remove.
	 */
	public static void removeRecording(String recordingId) {
		recordings.remove(recordingId);
	}
	
	/**
	 * Returns true if currently running in recording mode, otherwise, returns
	 * false.
	 * 
	 * @return True if a recording is currently in progress.
	 */
	public static boolean isRecording() {
		return Profiler.getActiveRecording() != null;
	}
	
	/**
	 * Make the given recording the active recording.
	 * 
	 * @param recording The recording to make active.
	 */
	public static void setActiveRecording(Recording recording) {
		Profiler.activeRecording.set(recording);
	}
	
	/**
	 * Start a new recording with the given id prefix. The recording will be made
	 * active on the current thread.
	 * 
	 * @param id
	 * @return
	 */
	public static Recording startRecording(String id) {
		Recording recording = new Recording(id);
		Profiler.setActiveRecording(recording);
		// Ids have one-second resolution, so two recordings with the same prefix started in the
		// same second share an id and the later replaces the earlier in the map.
		recordings.put(recording.getId(), recording);
		return recording;
	}
	
	/**
	 * Stop the currently active recording on the current thread.
	 */
	public static void endRecording() {
		Recording recording = Profiler.getActiveRecording();
		if (recording != null) {
			recording.end();
		}
		// Cleared even when no recording was active; the ended recording stays in the map until
		// removed.
		Profiler.setActiveRecording(null);
	}
	
	/**
	 * Disables the global analytics feature. 
	 */
	public static void disableGlobalAnalytics() {
		GLOBAL_ANALYTICS_ENABLED = false;
	}
	
	/**
	 * Enables the global analytics feature. 
	 */
	public static void enableGlobalAnalytics() {
		GLOBAL_ANALYTICS_ENABLED = true;
	}
	
	/**
	 * Returns true if the global analytics is enabled, otherwise, returns 
	 * false.
	 * 
	 * @return True if global analytics is enabled.
	 */
	public static boolean isGlobalAnalyticsEnabled() {
		return GLOBAL_ANALYTICS_ENABLED;
	}
	
    /**
     * The reset method clears out everything tracked by the profiler.
     */
    public static void resetGlobalProfiler() {
        globalProfiler.clear();
    }

	/**
	 * Calls the start method on each active profiler, and places the call
	 * on the call stack of the profiler, so that it can be stopped.
	 * 
	 * @param name
	 * @return
	 */
	public static Call startRoot(String name) {
		Call call = new Call(name);
				
		if (Profiler.isGlobalAnalyticsEnabled()) {
		    /* 
			 * By storing a boolean on the recording itself, the decision to stop 
			 * the profiler can be deferred to the stop() method called on the 
			 * Call object for this recording.
			 */
			globalRecording.setRootCallValid(true);
			// Element 2 of the stack trace is the caller of startRoot.
			globalProfiler.start(name, Thread.currentThread().getStackTrace()[2]);
			call.addRecording(globalRecording);
		}
		
		Recording recording = Profiler.getActiveRecording();
		if (recording != null) {  
	        /* 
	         * By storing a boolean on the recording itself, the decision to stop 
	         * the profiler can be deferred to the stop() method called on the 
	         * Call object for this recording.
	         */
			recording.setRootCallValid(true);
			recording.getProfiler().start(name, Thread.currentThread().getStackTrace()[2]);
			call.addRecording(recording);
		}

		return call;
	}
	
	/**
	 * Calls the start method on each active profiler, and places the call
	 * on the call stack of the profiler, so that it can be stopped.
	 * 
	 * @param name
	 * @return
	 */
	public static Call start(String name) {
		Call call = new Call(name);
				
		// Nested calls are recorded only when a root call is open on the profiler; with no root
		// started they are skipped rather than opening an unmatched call.
		if (Profiler.isGlobalAnalyticsEnabled() &&
				globalRecording.isRootCallStarted()) {
			globalProfiler.start(name, Thread.currentThread().getStackTrace()[2]);
			call.addRecording(globalRecording);
		}
		
		Recording recording = Profiler.getActiveRecording();	
        if (recording != null &&
                recording.isRootCallStarted()) {  
            recording.getProfiler().start(name, Thread.currentThread().getStackTrace()[2]);
            call.addRecording(recording);
        }

		return call;
	}

	/**
	 * Returns a Profile object representing the data tracked since the 
	 * profiler was started.
	 */
	public static Profile getGlobalProfile() {
		return Profiler.globalProfiler.buildProfile();
	}
	
	public static Recording getGlobalRecording() {
		return Profiler.globalRecording;
	}
	
	public static Collection<Recording> getRecordings() {
		synchronized (recordings) {
			return new ArrayList<Recording>(recordings.values());
		}
	}
	
	public static boolean hasRecordings() {
		return !recordings.isEmpty();
	}
}
