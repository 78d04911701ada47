/*
 * Runs a task body on its own thread and then passes that body's result to each registered
 * listener, whether the body returned or threw. Subclasses override doTask, and callers register
 * listeners before starting the thread.
 */
package com.huawei.dm.tools.utils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;

/**
 * 异步任务类.<br/>
 * <br/>
 * 执行完成后通知已注册的监听器.<br/>
 * 
 * 
 */
public class ServiceTask extends Thread {

    /** 线程回调监听器列表. **/
    private Collection<ThreadListener> listenerList = new ArrayList<ThreadListener>();

    /**
     * 任务执行体.<br/>
     * 
     * @return 通标准化返回值
     */
    protected TaskResult doTask() {
        // Subclasses override this body. This base version yields null, so listeners receive null.
        return null;
    }

    @Override
    public void run() {
        // Starts as null so that listeners still get called, with null, when doTask throws.
        TaskResult taskResult = null;
        try {
            taskResult = doTask();
        } catch (Exception e) {
            LogManager.getLogger(getClass()).error("UnCatch exception in do service task!", e);
        } finally {
            // Placed in finally so that listeners hear of completion after a normal return and
            // after an exception alike.
            fireThreadListener(taskResult);
        }
    }

    /**
     * 添加listener.<br/>
     * 
     * @param listener
     *            回调监听器
     */
    public void addListener(ThreadListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listenerList.add(listener);
    }

    /**
     * 移除listener.<br/>
     * 
     * @param listener
     *            回调监听器
     */
    public void removeListener(ThreadListener listener) {
        // Only the first equal entry is removed.
        listenerList.remove(listener);
    }

    /**
     * 触发线程完成后事件.<br/>
     * 
     * @param result
     *            任务结果
     */
    protected void fireThreadListener(TaskResult result) {
    	// Listeners are called in the order they were added. When reached from run, they run on
    	// this task's thread.
    	for (ThreadListener listener : listenerList) {
            listener.threadFinished(result);
        }
    }

}
