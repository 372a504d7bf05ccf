/*
 * Keeps one shared ThreadPoolExecutor in a static volatile field that Builder.build() fills and
 * getInstance() reads. getInstance() returns null until some build() has run, so a build must come
 * first. Each later build() call replaces the stored executor. The Builder's defaults give a
 * single worker thread with an unbounded queue.
 */
package com.elrafen.photoshootingtour.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's one thread pool. MyApplication builds it at start; build() installs it as the
 * instance getInstance() returns.
 */
public class ThreadPoolUtils {
    public static final String TAG = "ThreadPoolUtils";

    /**
     * volatile so a pool built on one thread is seen at once by getInstance() on any other.
     */
    private static volatile ThreadPoolExecutor sExecutor;

    public static ThreadPoolExecutor getInstance() {
        return sExecutor;
    }

    public static class Builder {
        /**
         * With core and maximum both 1 and an unbounded LinkedBlockingQueue, tasks run one at a
         * time in submission order. The executor only adds threads beyond core when the queue
         * refuses a task, so maximumPoolSize matters only with a bounded queue.
         */
        private int mCorePoolSize = 1;
        private int mMaximumPoolSize = 1;
        private long mKeepAliveTime = 0;
        private TimeUnit mUnit = TimeUnit.SECONDS;
        private BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<>();

        public Builder corePoolSize(int corePoolSize) {
            mCorePoolSize = corePoolSize;
            return this;
        }

        public Builder maximumPoolSize(int maximumPoolSize) {
            mMaximumPoolSize = maximumPoolSize;
            return this;
        }

        public Builder keepAliveTime(long keepAliveTime) {
            mKeepAliveTime = keepAliveTime;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            mUnit = unit;
            return this;
        }

        public Builder workQueue(BlockingQueue<Runnable> workQueue) {
            mWorkQueue = workQueue;
            return this;
        }

        public ThreadPoolExecutor build() {
            // The constructor throws IllegalArgumentException for a negative core size, a maximum
            // below core or at zero, or a negative keep-alive, and NullPointerException for a null
            // unit or queue; sExecutor then keeps its earlier value.
            sExecutor = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize, mKeepAliveTime, mUnit, mWorkQueue);
            return sExecutor;
        }
    }
}
