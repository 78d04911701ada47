package com.huawei.dm.tools.init;

import com.alibaba.fastjson.parser.ParserConfig;
import com.huawei.dm.tools.rest.service.InitService;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 初始化servlet，在程序加载时初始化操作
 *
 */
public class InitServlet extends HttpServlet {
    private static final Logger LOGGER = LogManager.getLogger(InitServlet.class);

    private static FileOutputStream runningFlag;

    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            // Steps run in this order and stop at the first exception. Everything after a failed
            // step is skipped, including safe mode and the file lock.
            super.init(config);
            // 初始化表单类型
            InitService.initSheetType();
            // 同步一下部署方式库
            InitService.refreshDeployMode();
            // 同步一下模板库
            InitService.refreshTemplate();
            // 刷新部署状态
            InitService.refreshDeployStatus();
            // 刷新部署会话
            InitService.refreshSession();
            // 刷新部署数据
            InitService.refreshDeploy();
            // 配置文件加载
            TimeoutConfigUtil.getInstance();
            // 设置ParserConfig安全模式
            ParserConfig.getGlobalInstance().setSafeMode(true);
            // 请求文件锁
            requestFileLock();
        } catch (Exception e) {
            // Failures are logged and rethrown, so the servlet does not count as started.
            LOGGER.error("InitServlet init failed.", e);
            throw new ServletException(e);
        }
    }

    private static void requestFileLock() {
        try {
            // 锁定runningFlag文件
            runningFlag = new FileOutputStream(".." + File.separator + ".." + File.separator + "runningFlag");
            // The stream is kept and never closed, so the lock lasts for the life of the process.
            // tryLock returns null when another process already holds the lock.
            FileLock locker = runningFlag.getChannel().tryLock();
            if (locker == null) {
                LOGGER.info("runningFlag FileLock is occupied.");
            }
        } catch (IOException e) {
            LOGGER.error("requestFileLock get failed. result: [{}]", e);
        }
        // This line is logged even when the lock was busy or an IOException occurred.
        LOGGER.info("requestFileLock ok.");
    }
}
