/*
 * Gives the process one shared executor behind a lazily created singleton; initThreadPool must run
 * before executeRunable, which otherwise calls execute on a null field and throws
 * NullPointerException.
 */
package com.example.hidsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理类
 */

public class ThreadPoolManager {

    private ExecutorService mExecutorService;

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManager.SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final ThreadPoolManager sInstance = new ThreadPoolManager();
    }

    /**
     * 初始化线程池
     */
    public void initThreadPool() {
        if (mExecutorService == null) {
            // A cached pool starts a new thread when none is idle, so a task can submit the next
            // one without waiting for a free thread.
            mExecutorService = Executors.newCachedThreadPool();
        }
    }

    /**
     * 执行任务，任务内可继续提交下一个任务
     *
     * @param runnable
     */
    public void executeRunable(Runnable runnable) {
        mExecutorService.execute(runnable);
    }
}
