package com.huawei.dm.tools.rest.job;

import com.huawei.dm.tools.bean.deploymanager.Detail;

/**
 * 处理任务异常
 */
public interface DealJobException {

    /**
     * 处理异常
     *
     * @param e 异常信息
     */
    void dealJobException(Exception e);

    /**
     * 更新状态
     *
     * @param detail 详细信息
     */
    void updateStatus(Detail detail);

}
