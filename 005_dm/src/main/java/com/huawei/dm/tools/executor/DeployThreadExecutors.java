package com.huawei.dm.tools.executor;

import com.huawei.dm.tools.utils.TimeoutConfigUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Deploy Thread Pool Executors class
 *
 */
public class DeployThreadExecutors {
    /**
     * core size
     */
    public static final int CORE_POOL_SIZE = TimeoutConfigUtil.getInstance().getThreadPoolCoreSize();

    /**
     * maximum size
     */
    public static final int MAX_POOL_SIZE = TimeoutConfigUtil.getInstance().getThreadPoolMAXSize();

    /**
     * thread queue size
     */
    public static final int TREAD_QUEUE_SIZE = TimeoutConfigUtil.getInstance().getThreadQueueSize();

    // must be initialized before the executors below are created
    private static final int KEEPALIVE_TIME = TimeoutConfigUtil.getInstance().getThreadKeepAliveMillis();

    /**
     * http inner executor service
     */
    public static final ExecutorService DEPLOY_EXECUTOR = createThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, TREAD_QUEUE_SIZE, "HTTP_INNER");

    /**
     * deploy executor service
     */
    public static final ExecutorService EXECUTOR_SERVICE = createThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, TREAD_QUEUE_SIZE, "DEPLOYMENT");

    /**
     * shell executors service
     */
    public static final ExecutorService SHELL_SERVICE = createThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, TREAD_QUEUE_SIZE, "shell-driver-thread-");


    private static ThreadPoolExecutor createThreadPoolExecutor(final int corePoolSize, final int maxPoolSize,
                                                               final int queueSize, final String name) {
        // The shared keep-alive value is read here, which is why that field has to be declared
        // above the executor fields.
        return createThreadPoolExecutor(corePoolSize, maxPoolSize, KEEPALIVE_TIME, queueSize, name);
    }

    /**
     * create ThreadPool Executor
     *
     * @param coreSize
     *            core size
     * @param maxPoolSize
     *            maximum size
     * @param keepAliveMillis
     *            thread live time
     * @param queueSize
     *            thread queue size
     * @param name
     *            executor service name
     * @return thread pool executor
     */
    private static ThreadPoolExecutor createThreadPoolExecutor(final int coreSize, final int maxPoolSize,
                                                               final long keepAliveMillis, final int queueSize,
                                                               final String name) {
        // With a bounded queue, threads above the core size start only once the queue is full;
        // when both are full, the default abort policy rejects the task.
        return new ThreadPoolExecutor(coreSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(queueSize), new ThreadFactory() {
            private AtomicInteger index = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                // Names count from 1 for each pool, e.g. "DEPLOYMENT-1" and "DEPLOYMENT-2".
                String tName = name + '-' + index.incrementAndGet();
                return new Thread(runnable, tName);
            }
        });

    }
}
