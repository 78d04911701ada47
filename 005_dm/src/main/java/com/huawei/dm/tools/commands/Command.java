/*
 * Defines the contract for one device command in a request/response exchange. request supplies the
 * packet to send, response turns a received packet into a TaskResult, and the command's
 * CommandState is read and written through its accessor pair. The constants give timeout values
 * and numeric opcodes, with each operation's request code followed by its result codes.
 */
package com.huawei.dm.tools.commands;

import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.bean.SendDigPacket;
import com.huawei.dm.tools.utils.TaskResult;

public interface Command {

    /**
     * Values 1, 2 and 3 match their name suffixes; COMMAND_TIMEOUT is a separate, larger value of
     * 50.
     */
    public static final long COMMAND_TIMEOUT_3S                         = 3;
    
    public static final long COMMAND_TIMEOUT_2S                         = 2;
     
    public static final long COMMAND_TIMEOUT_1S                         = 1;
    
    public static final long COMMAND_TIMEOUT                            = 50;

    /**
     * Discovery pairs its request with a single response code and has no failure code.
     */
    public static final short OPCODE_DISCOVER                           = 1;

    public static final short OPCODE_DISCOVER_RESPONSE                  = 2;

    /**
     * Each configuration operation uses three consecutive codes: request, success, failure. Codes
     * 15 to 17 and 21 to 32 are not assigned here.
     */
    public static final short OPCODE_LOGIN                              = 3;

    public static final short OPCODE_LOGIN_SUCCESS                      = 4;

    public static final short OPCODE_LOGIN_FAILED                       = 5;

    public static final short OPCODE_SYSTEM_CONFIG                      = 6;

    public static final short OPCODE_SYSTEM_CONFIG_SUCCESS              = 7;

    public static final short OPCODE_SYSTEM_CONFIG_FAILED               = 8;

    public static final short OPCODE_SETIPV4                            = 9;

    public static final short OPCODE_SETIPV4_SUCCESS                    = 10;

    public static final short OPCODE_SETIPV4_FAILED                     = 11;

    public static final short OPCODE_SETIPV6                            = 12;

    public static final short OPCODE_SETIPV6_SUCCESS                    = 13;

    public static final short OPCODE_SETIPV6_FAILED                     = 14;

    public static final short OPCODE_DESTROY                            = 18;

    public static final short OPCODE_DESTROY_SUCCESS                    = 19;

    public static final short OPCODE_DESTROY_FAILED                     = 20;
    
    /**
     * SETIP_OVER has a success code but no failure code.
     */
    public static final short OPCODE_SETIP_OVER                         = 33;
    
    public static final short OPCODE_SETIP_OVER_SUC                     = 34;
    

    public SendDigPacket request();

    public TaskResult response(ReceiveDigPacket receDigPacket);

    public CommandState getCommandState();

    public void setCommandState(CommandState commandState);

    public String getSn();

    public int getSessionId();

    public boolean isFaildContinue();

    public TaskResult getResult();

    public long getTimeout();
    /**
     * A command moves from waiting to executing and ends in one of three outcomes. toString
     * returns the exact constant name, such as "EXECUT_TIMEOUT".
     */
    enum CommandState {
        WAIT_EXECUTE, EXECUTING, EXECUT_TIMEOUT, EXECUT_FAILED, EXECUT_SUCCESS;

        @Override
        public String toString() {
            return name();
        }
    }
}
