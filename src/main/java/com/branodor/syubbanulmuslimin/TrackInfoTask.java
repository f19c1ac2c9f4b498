/*
 * The screen holds whichever loader is running through this single method, so it can stop any of
 * them without knowing its type.
 */
package com.branodor.syubbanulmuslimin;

/**
 * A running track-info lookup, as a screen keeps it. The loaders are AsyncTasks, whose
 * cancel(boolean) implements this; once cancelled, a loader calls none of its listeners.
 */
interface TrackInfoTask
{
	/**
	 * The loaders inherit this method from AsyncTask, so their classes declare no body for it.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
