/*
 * Runs a shell command through "sh -c" and collects its standard output, decoded with the charset
 * given to the constructor. Each execute method starts the process and hands its output stream to
 * a ProcessStreamClearCall running on a new cached thread pool. It then waits on the resulting
 * Future for at most the timeout. The reading itself is done by doRead, which either drains to end
 * of stream or only takes what is already buffered, depending on isWait. Whatever the outcome, the
 * finally block shuts the pool down and starts a ResourceDispose thread that closes the stream and
 * destroys the process.
 */
package com.huawei.restagent.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OSCmdUtils {

    // logger
    private static final Logger LOGGER = LogManager.getLogger(OSCmdUtils.class);

    /**
     * Prefix put in front of the command text in the info and error log lines.
     */
    private static final String STR_EXECUTE_RESULT = "execute cmd==>";

    /**
     * Milliseconds doRead sleeps before every read pass; when isWait is false it is also the quiet
     * gap after which reading stops.
     */
    private static final int WAIT_STREAM_TIMEOUT = 500;

    /**
     * Timeout in seconds used by the one-argument executeCmd.
     */
    private static final int DEFAULT_CMD_TIMEOUT = 30;

    /**
     * Charset name used to decode the collected bytes; an unknown name makes process() log the
     * exception and return an empty string.
     */
    private String encode;

    public OSCmdUtils(String mEncode) {
        this.encode = mEncode;
    }

    /**
     * execute cmd
     *
     * @param cmd cmd
     * @return string
     */
    public String executeCmd(String cmd) {
        return executeCmd(cmd, DEFAULT_CMD_TIMEOUT, true);
    }

    /**
     * execute cmd
     *
     * @param cmd           cmd
     * @param timeoutSecond timeoutSecond
     * @param isWait        isWait
     * @return string
     */
    public String executeCmd(String cmd, int timeoutSecond, boolean isWait) {
        InputStream inputStream = null;
        ExecutorService newCachedExcutor = null;
        String result = "";
        Process pro = null;
        try {
            // Running through "sh -c" lets cmd use shell syntax such as pipes and redirects; only
            // standard output is read, standard error is never consumed.
            pro = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            inputStream = pro.getInputStream();

            // if cmd is timeout
            ProcessStreamClearCall streamClear = new ProcessStreamClearCall(inputStream, isWait);
            newCachedExcutor = Executors.newCachedThreadPool();
            Future<String> future = newCachedExcutor.submit(streamClear);
            // Blocks for at most timeoutSecond seconds; on timeout the TimeoutException goes to
            // the catch block and result stays "", e.g. a 40 s command with the default 30 s limit
            // returns "".
            result = future.get(timeoutSecond, TimeUnit.SECONDS);
            int exitValue = pro.waitFor();
            // The output read above is replaced by the exit code, so this method returns text such
            // as "0" or "1", never the command's output.
            result = String.valueOf(exitValue);
            LOGGER.info("{}{},the result is:{}", STR_EXECUTE_RESULT, cmd, result);
        } catch (Exception e) {
            LOGGER.error("{}{} error :{}", STR_EXECUTE_RESULT, cmd, e);
        } finally {
            if (newCachedExcutor != null) {
                // shutdown() does not interrupt the reader task; a read still blocked keeps its
                // thread until the stream is closed by ResourceDispose.
                newCachedExcutor.shutdown();
            }
            if (inputStream != null) {
                // Disposal runs on its own thread so the return is not delayed by closing; it also
                // runs after a successful call, so the process is always destroyed here.
                ResourceDispose dispose = new ResourceDispose(inputStream, pro);
                dispose.start();
            }
        }
        return result.trim();
    }

    /**
     * Same flow as executeCmd, but it returns the decoded standard output and does not call
     * waitFor, so the process may still be running when it is destroyed.
     */
    public String executePowerCmd(String cmd, int timeoutSecond, boolean isWait) {
        InputStream inputStream = null;
        ExecutorService newCachedExcutor = null;
        String result = "";
        Process pro = null;
        try {
            pro = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            inputStream = pro.getInputStream();

            // if cmd is timeout
            ProcessStreamClearCall streamClear = new ProcessStreamClearCall(inputStream, isWait);
            newCachedExcutor = Executors.newCachedThreadPool();
            Future<String> future = newCachedExcutor.submit(streamClear);
            result = future.get(timeoutSecond, TimeUnit.SECONDS);
            LOGGER.info("the result is:{}", result);
        } catch (Exception e) {

            LOGGER.error("error", e);

        } finally {
            if (newCachedExcutor != null) {
                newCachedExcutor.shutdown();
            }
            if (inputStream != null) {
                ResourceDispose dispose = new ResourceDispose(inputStream, pro);
                dispose.start();
            }
        }
        return result.trim();
    }

    /**
     * execute cmd owner
     *
     * @param cmd           cmd
     * @param timeoutSecond timeoutSecond
     * @param isWait        isWait
     * @return string
     */
    public String executeCmdOwner(String cmd, int timeoutSecond, boolean isWait) {
        // Same flow and result as executePowerCmd; only the log lines differ, since these include
        // the command text.
        InputStream inputStream = null;
        ExecutorService newCachedExcutor = null;
        String result = "";
        Process pro = null;
        try {
            pro = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            inputStream = pro.getInputStream();

            // if cmd is timeout
            ProcessStreamClearCall streamClear = new ProcessStreamClearCall(inputStream, isWait);
            newCachedExcutor = Executors.newCachedThreadPool();
            Future<String> future = newCachedExcutor.submit(streamClear);
            result = future.get(timeoutSecond, TimeUnit.SECONDS);
            LOGGER.info("{}{},the result is:{}", STR_EXECUTE_RESULT, cmd, result);
        } catch (Exception e) {
            LOGGER.error("{}{} error :{}", STR_EXECUTE_RESULT, cmd, e);
        } finally {
            if (newCachedExcutor != null) {
                newCachedExcutor.shutdown();
            }
            if (inputStream != null) {
                ResourceDispose dispose = new ResourceDispose(inputStream, pro);
                dispose.start();
            }
        }
        return result.trim();
    }

    // private process
    // ----------------------------------------------------------

    /**
     * ResourceDispose
     *
     */
    private static class ResourceDispose extends Thread {

        // ins
        private InputStream ins;

        // process
        private Process process;

        /**
         * ResourceDispose
         *
         * @param in   in
         * @param ps   ps
         */
        public ResourceDispose(InputStream in, Process ps) {
            this.ins = in;
            this.process = ps;
        }

        @Override
        public void run() {
            // Closes the stream before destroying the process; the null passed as output stream is
            // skipped by closeResource.
            StreamUtils.closeStream(null, ins);
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * ProcessStreamClearCall
     *
     */
    private class ProcessStreamClearCall implements Callable<String> {

        // ins
        private InputStream ins;

        // isWait
        private boolean isWait = true;

        /**
         * ProcessStreamClearCall
         *
         * @param ins    ins
         * @param isWait isWait
         */
        public ProcessStreamClearCall(InputStream ins, boolean isWait) {
            this.ins = ins;
            this.isWait = isWait;
        }

        /**
         * process
         *
         * @return string
         */
        private String process() {
            String returnStr = "";
            try {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                try {
                    doRead(isWait, ins, bais);
                    byte[] reByte = bais.toByteArray();
                    // Decodes all bytes at once after reading ends, so a multi-byte character
                    // split across read passes is still decoded whole.
                    returnStr = new String(reByte, encode);
                } finally {
                    if (bais != null) {
                        bais.close();
                    }
                }
            } catch (Exception e) {
                // Every failure, including an interrupt during the sleep in doRead, yields an
                // empty string, so the Future completes normally instead of throwing
                // ExecutionException.
                LOGGER.error("Read ins error", e);
                e.printStackTrace();
            }
            return returnStr;
        }

        @Override
        public String call() {
            String result = "";
            result = process();
            return result;
        }
    }

    // do read
    // ------------------------------------------------------------

    /**
     * is or not wait
     *
     * @param isWait is wait
     * @param ins    ins
     * @param bais   bais
     * @throws IOException IO exception
     */
    private void doRead(boolean isWait, InputStream ins, ByteArrayOutputStream bais) throws IOException,
        InterruptedException {
        // Each pass first sleeps WAIT_STREAM_TIMEOUT, so even a command that prints at once costs
        // at least 500 ms.
        while (true) {
            // wait some time that wait cmd execute
            Thread.sleep(WAIT_STREAM_TIMEOUT);
            if (isWait) {
                int c = -1;
                // Byte-by-byte until end of stream, which only comes when the process closes its
                // output; the Future timeout in the caller bounds how long this can take.
                while ((c = ins.read()) != -1) {
                    bais.write(c);
                }
                return;
            } else {
                // available() is a snapshot: with isWait false, a command that prints, then stays
                // silent for more than 500 ms before printing again, returns only the first part.
                int len = ins.available();
                if (len <= 0) {
                    return;
                }
                byte[] bs = new byte[len];
                // read may return fewer bytes than available() reported, so only bSize bytes are
                // written.
                int bSize = ins.read(bs);
                bais.write(bs, 0, bSize);
            }
        }
    }
}
