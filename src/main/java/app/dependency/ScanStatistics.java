/*
 * Counters for one scan, held as public AtomicIntegers so several threads can increment them
 * without locking. ResultUtils.reportError increments inaccessibleCount.
 */
package app.dependency;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters of what a scan saw.
 */
public class ScanStatistics {
    public final AtomicInteger fileCount = new AtomicInteger();
    public final AtomicInteger classCount = new AtomicInteger();
    public final AtomicInteger directoryCount = new AtomicInteger();
    public final AtomicInteger archiveCount = new AtomicInteger();
    public final AtomicInteger symlinkCount = new AtomicInteger();
    public final AtomicInteger errorCount = new AtomicInteger();
    public final AtomicInteger inaccessibleCount = new AtomicInteger();
}
