package com.huawei.dm.tools.utils;

/**
 * 线程回调监听接口.
 */
@SuppressWarnings("PMD.OnlyOneReturn")
public interface ThreadListener {
    
    /**
     * 线程执行完毕后监听.
     * 
     * @param result
     *            任务结果
     */
    void threadFinished(TaskResult result);
}
