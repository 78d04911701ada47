package com.huawei.dm.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OS CMD 命令工具类.<br/>
 * 
 * 
 */
public final class OSCmdUtils {

    /**
     * 读取流时的等待间隔(毫秒).<br/>
     */
    private static final int WAIT_STREAM_TIMEOUT = 500;

    /**
     * 默认CMD超时时间(秒).<br/>
     */
    private static final int DEFAULT_CMD_TIMEOUT = 30;

    /**
     * 构造方法.<br/>
     */
    private OSCmdUtils() {

    }

    /**
     * 日志工具.<br/>
     */
    private static final Logger LOGGER = LogManager.getLogger(OSCmdUtils.class);

    /**
     * 执行CMD命令.<br/>
     * 
     * @param cmd
     *            命令
     * @return 执行结果
     */
    public static String executeCmd(String cmd) {
        // Delegates with a 30-second limit on waiting for the output reader.
        return executeCmd(cmd, DEFAULT_CMD_TIMEOUT);
    }

    /**
     * 创建cmd命令进程.<br/>
     * 
     * @param cmd
     *            命令数组
     * @return 创建的进程
     * @throws IOException
     *             IO异常
     */
    @SuppressWarnings("UP_UNUSED_PARAMETER")
    public static Process createCmdProcess(String... cmd) throws IOException {
        // More than one element is passed as separate arguments with no splitting; a single
        // element is split on whitespace by Runtime.exec(String). An empty array throws an index
        // exception here.
        if (cmd.length > 1) {
            return Runtime.getRuntime().exec(cmd);
        }
        return Runtime.getRuntime().exec(cmd[0]);
    }

    /**
     * 执行CMD命令.<br/>
     * 
     * @param cmd
     *            命令
     * @param timeOutS
     *            超时时间(秒)
     * @return 执行结果
     */
    @SuppressWarnings("PMD.DoNotUseThreads")
    public static String executeCmd(String cmd, int timeOutS) {

        // NFKC folds compatibility forms, such as fullwidth letters and digits, into their plain
        // forms before the string reaches the process.
        cmd = Normalizer.normalize(cmd, Normalizer.Form.NFKC);

        InputStream inputStream = null;
        String result = "";

        try {
            Process pro = createCmdProcess(cmd);
            inputStream = pro.getInputStream();
            // Output is drained on a pool thread so that the wait below can be bounded by
            // timeOutS.
            ProcessStreamClearCall streamClear = new ProcessStreamClearCall(inputStream);
            Future<String> future =
                    ThreadPoolManager.getInstance().submit(streamClear);
            // Success yields "OK" followed by the captured output. A timeout, an interruption or a
            // failure to start lands in the catch and yields "fault".
            result = "OK" + future.get(timeOutS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("Clear cmd output stream error :", e);
            result = "fault";
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                // The suffix is appended on every path, so callers see "OK<output>:OK" or
                // "fault:OK". A failed close gives "...& close stream fault" instead.
                result += ":OK";
            } catch (Exception e) {
                LOGGER.error("Close output stream error...", e);
                result += "& close stream fault";
            }
        }
        return result;
    }

    /**
     * CMD进程流清理调用线程.<br/>
     * 
     * 
     */
    private static class ProcessStreamClearCall implements Callable<String> {

        /** 输入流. **/
        private InputStream ins;

        /**
         * 读取内容的缓存.<br/>
         */
        private StringBuffer buff = new StringBuffer();

        /**
         * 构造带参方法.<br/>
         * 
         * @param ins
         *            流
         */
        public ProcessStreamClearCall(InputStream ins) {
            this.ins = ins;
        }

        /**
         * 线程调用方法.<br/>
         * 
         * @return 读取的内容
         */
        @Override
        @SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
        public String call() {

            // Waits 500 ms between reads and keeps reading until the end of the stream, which is
            // reached when the process closes its output. Pauses in the output do not end reading.
            int len;
            try {
                for (;;) {
                    Thread.sleep(WAIT_STREAM_TIMEOUT);
                    len = Math.max(ins.available(), 1);
                    // The buffer is sized to what is available now, and at least one byte, so the
                    // read blocks until output arrives or the stream ends. The read may return
                    // fewer bytes, and bSize bounds the decode.
                    byte[] bs = new byte[len];
                    @SuppressWarnings("UnusedAssignment")
                    int bSize = ins.read(bs);
                    if (bSize < 0) {
                        break;
                    }
                    // Decoded with the platform charset, so a multibyte character split across two
                    // reads may be garbled.
                    buff.append(new String(bs, 0, bSize, Charset.defaultCharset()));
                }
            } catch (InterruptedException e) {
                // Any failure ends reading, and the text collected so far is still returned.
                LOGGER.error("Read ins error :", e);
            } catch (IOException e) {
                LOGGER.error("Read ins error :", e);
            } catch (Exception e) {
                LOGGER.error("Read ins error :", e);
            }
            return buff.toString();
        }

    }
}
