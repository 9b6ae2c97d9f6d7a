/*
 * Holds runnables until a matching commit runs: register() queues the work under an increasing
 * stamp and returns a Commit for that stamp. A Commit runs every queued item whose stamp is no
 * newer than its own, in registration order, outside the lock.
 */
package com.selvotro.warspear;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SurfaceRedrawNeededAsyncWorkaround {

	public Runnable register(Runnable toExecuteLater) {

		Runnable commit;

		synchronized (mFinishDrawingBuffer) {

			long stamp = ++mGeneration;
			mFinishDrawingBuffer.add(new StampedRunnable(toExecuteLater, stamp));
			commit = new Commit(stamp);
		}

		return commit;
	}

	private static final class StampedRunnable implements Runnable {

		StampedRunnable(Runnable wrapped, long stamp) {

			mWrapped = wrapped;
			this.stamp = stamp;
		}

		@Override
		public void run() {
			mWrapped.run();
		}

		public final long stamp;
		private final Runnable mWrapped;
	}

	private final class Commit implements Runnable {

		Commit(long generation) {

			mGeneration = generation;
		}

		@Override
		public void run() {

			List<Runnable> toExecuteSafely = new ArrayList<>();

			synchronized (mFinishDrawingBuffer) {
				Iterator<StampedRunnable> iter = mFinishDrawingBuffer.iterator();
				while (iter.hasNext()) {
					StampedRunnable runnable = iter.next();
					if (runnable.stamp <= mGeneration) {
						toExecuteSafely.add(runnable);
						iter.remove();
					} else {
						// Stamps rise along the list, so the first newer one ends the scan: with
						// A(1), B(2), C(3) queued, Commit(2) runs A and B and leaves C.
						break;
					}
				}
			}

			for (Runnable safeRunnable : toExecuteSafely) {
				safeRunnable.run();
			}
		}

		private final long mGeneration;
	}

	private final List<StampedRunnable> mFinishDrawingBuffer = new ArrayList<>();
	private long mGeneration = 0;
}
