/*
 * Holds one process-wide set of thread pools: a cached pool for ad hoc tasks, a refresh pool, a
 * three-thread heartbeat scheduler and a hand-off async pool. The constructor also starts one
 * long-lived ReavedTask worker on the cached pool. That worker runs commands one at a time from a
 * single slot filled by reaveExecute. Callers reach everything through getInstance. shutdown first
 * stops the worker by handing it an interrupting command, then shuts down the four pools.
 */
package com.huawei.dm.tools.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;

/**
 * 主要管理所有的线程池
 *
 */
public class ThreadPoolManager {
    /**
     * Built eagerly when the class initializes, so the pools and the ReavedTask thread exist from
     * first use.
     */
    private static ThreadPoolManager instance = new ThreadPoolManager();

    private ExecutorService refreshExcutor;

    private ScheduledThreadPoolExecutor heartBeatExcutor;

    private ExecutorService newCachedExcutor;

    private ReavedTask reavedTask;

    private ExecutorService asyncExcutor;

    /**
     * 创建ThreadPoolManager
     */
    private ThreadPoolManager() {
        // Core 8, max 100; because the LinkedBlockingQueue is unbounded, work beyond the 8 core
        // threads waits in the queue instead of starting new threads.
        refreshExcutor = new ThreadPoolExecutor(8, 100, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        heartBeatExcutor = new ScheduledThreadPoolExecutor(3);
        newCachedExcutor = Executors.newCachedThreadPool();
        reavedTask = new ReavedTask();
        // A SynchronousQueue stores nothing, so each submission needs an idle thread or a new one,
        // up to 256; beyond that the executor's default policy rejects it.
        asyncExcutor = new ThreadPoolExecutor(2, 256, 60, TimeUnit.SECONDS, new SynchronousQueue());
        newCachedExcutor.execute(reavedTask);

    }

    /**
     * 获取ThreadPoolManager 实例
     * @return ThreadPoolManager
     */
    public static ThreadPoolManager getInstance() {
        return instance;
    }

    /**
     * shutdown所有excutor
     */
    public void shutdown() {
        // The InterruptTask runs on the ReavedTask thread and sets its interrupt flag, so that
        // thread's next wait throws InterruptedException and its loop ends.
        reaveExecute(new InterruptTask());

        shutdownExcuter(refreshExcutor);

        shutdownExcuter(heartBeatExcutor);

        shutdownExcuter(newCachedExcutor);

        shutdownExcuter(asyncExcutor);
    }

    /**
     * shutdown stops new submissions and lets queued tasks finish without waiting for them; any
     * Throwable is logged so the remaining pools are still shut down.
     */
    private void shutdownExcuter(ExecutorService tempExcutor) {
        try {
            tempExcutor.shutdown();
        } catch (Throwable e) {
            LogManager.getLogger(ThreadPoolManager.class).error("shutdown excute . ", e);

        }
    }

    /**
     * 运行Runnable对象
     * @param command 需要运行的Runnable对象
     */
    public void execute(Runnable command) {
        newCachedExcutor.execute(command);
    }

    /**
     * submit Callable对象
     * @param task 需要运行的Callable对象
     */
    public <T> Future<T> submit(Callable<T> task) {
        return newCachedExcutor.submit(task);
    }

    public void executeAndLogException(Runnable command) {
        executeAndLogException(command, null);
    }

    /**
     * 这个是运行一次,你线程池同时只能有一个
     * @param command Runnable 对象
     */
    public void reaveExecute(Runnable command) {
        // Single slot: a command the worker has not yet taken is overwritten, so after several
        // quick calls only the latest may run.
        reavedTask.setCommand(command);
    }

    public void executeAndLogException(Runnable command, String taskName) {
        Runnable task = new MyCommand(command, taskName);
        newCachedExcutor.execute(task);
    }

    private static final class MyCommand implements Runnable {

        private final Runnable command;

        private final String taskName;

        private MyCommand(Runnable command, String taskName) {
            this.taskName = taskName;
            this.command = command;
        }

        @Override
        public void run() {
            // Pool threads are reused, so the old name is saved and restored in finally; a null
            // taskName keeps it. Only Exception is caught, so an Error still propagates.
            String oldName = Thread.currentThread().getName();
            try {
                if (null != taskName) {
                    Thread.currentThread().setName(taskName);
                }
                command.run();
            } catch (Exception e) {
                LogManager.getLogger(ThreadPoolManager.class).error("Task :" + taskName, e);
            } finally {
                Thread.currentThread().setName(oldName);
            }
        }
    }

    /**
     * interrupt运行该任务的线程.
     */
    private static final class InterruptTask implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().interrupt();
        }
    }

    final static class ReavedTask implements Runnable {
        private Runnable command;

        private long num = 0;

        private final Object lock = new Object();

        public synchronized void setCommand(Runnable command) {
            synchronized (lock) {
                lock.notifyAll();
                this.command = command;
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("ReavedTask");

            while (toRun()) {
            }
        }

        /**
         * One cycle: wait until a command is set, take it and clear the slot under lock, then run
         * it outside the lock so setCommand can store the next one meanwhile. Returns false only
         * on InterruptedException, ending run; other command exceptions are logged and looping
         * continues.
         */
        private boolean toRun() {
            try {
                synchronized (lock) {
                    while (null == command) {
                        lock.wait();
                    }
                }

                Runnable tmpCmd;
                synchronized (lock) {
                    tmpCmd = command;
                    command = null;
                }
                tmpCmd.run();
                LogManager.getLogger(ThreadPoolManager.class).debug(tmpCmd);
                LogManager.getLogger(ThreadPoolManager.class).debug("ReavedTask execute times: " + num++);
            } catch (InterruptedException e) {
                return false;
            } catch (Exception e) {
                LogManager.getLogger(ThreadPoolManager.class).error(e);
            }
            return true;
        }
    }

    public ExecutorService getAsyncExcutor() {
        return asyncExcutor;
    }

    public ScheduledThreadPoolExecutor getHeartBeatExcutor() {
        return heartBeatExcutor;
    }

    public ExecutorService getRefreshExcutor() {
        return refreshExcutor;
    }
}
