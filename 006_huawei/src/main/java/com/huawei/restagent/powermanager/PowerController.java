/*
 * Exposes a PUT endpoint that switches a group of blades on or off after checking them over IPMI.
 * At startup the configured IPMI addresses, given singly or as last-octet ranges, are expanded
 * into a static ordered set that every request reuses. A request first pings every address, then
 * reads each blade's power status with ipmitool into a shared static map and folds those results
 * into one group state. Power-on runs ipmitool against the blades whose status could be read,
 * while power-off authenticates the header credentials and posts to the cluster REST API. Each
 * outcome ends in one response writer that maps an ErrorData to a status and JSON.
 */
package com.huawei.restagent.powermanager;

import com.alibaba.fastjson.JSONObject;
import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.ErrorData;
import com.huawei.restagent.bean.PowerType;
import com.huawei.restagent.bean.response.PowerOffResponse;
import com.huawei.restagent.command.OSCmdUtils;
import com.huawei.restagent.communication.SendRestMessage;
import com.huawei.restagent.communication.SystemTokenManager;
import com.huawei.restagent.utils.JsonUtils;
import com.huawei.restagent.utils.LogUtil;
import com.huawei.restagent.utils.NorootUtils;
import com.huawei.restagent.utils.PropertiesUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under /storage_power. The address set and status map are static, so all requests share
 * them, and each status check overwrites the entries left by earlier requests.
 */
@RequestMapping(value = "/storage_power")
@Controller
public class PowerController {
    /**
     * LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PowerController.class);

    /**
     * 下发的开机命令.
     */
    private final String POWER_ON = "ON";

    /**
     * 下发的关机命令.
     */
    private final String POWER_OFF = "OFF";

    /**
     * 执行成功标识.
     */
    private final String SUCCESS = "1";
    
    /**
     * linux关机命令下发成功 "Succeed".
     */
    private final String POWER_OFF_SUCCESS = "Succeed";
    
    /**
     * 存储配置文件中经过处理的IPMI .
     */
    private static final Set<String> IPMIIPBUFFER = new LinkedHashSet<String>();
    /**
     * 每个IPMI ip对应的blade电源状态.
     */
    private static Map<String, Integer> POWERSTAUTS = new Hashtable<String, Integer>();
    /**
     * power on.
     */
    private static final int ON = 1;
    /**
     * power off.
     */
    private static final int OFF = 0;
    /**
     * power unkonow.
     */
    private static final int UNKONOW = -1;
    /**
     * IP正则表达式.
     */
    private static final String IS_IP = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\."
        + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\."
        + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\."
        + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    
    /**
     * One command runner per controller, used for every ping and ipmitool call; all status
     * decisions parse the output string it returns.
     */
    private OSCmdUtils cmdUtils = new OSCmdUtils("utf-8");

    /**
     * 配置文件的的配置项.
     */
    private final String IPMIIP = "ipmi_ip_list";
    /**
     * 鉴权不成功消息.
     */
    private static final String UNAUTHOR = "Not authorize";
    /**
     * ipmiIPBufferInit.
     * 
     */
    @PostConstruct
    public void ipmiIPBufferInit() {
        // The container calls this once after construction, so the static address set is filled
        // before any request arrives; if the set stays empty, every request later fails at the
        // ping step.
        LOGGER.info("Enter into method ipmiIPBufferInit().");
        
        String data = PropertiesUtils.getProperty(IPMIIP);
        if (StringUtils.isEmpty(data)) {
            return;
        }
        
        // Cleared by the first bad entry. Parsed addresses are kept only when every entry passed,
        // so a single malformed entry leaves the whole set empty.
        boolean ipIsLegal = true;
        Pattern pattern = Pattern.compile(IS_IP);
        String[] ips = data.split(",");
        List<String> allIP = new ArrayList<String>();
        List<String> temp = null;
        // A value made only of commas splits into no elements, so nothing is added and the method
        // returns early.
        if (ips.length <= 0) {
            IPMIIPBUFFER.addAll(allIP);
            
            LOGGER.info("End method ipmiIPBufferInit()");
            
            return;
        }

        for (String one : ips) {
            // Empty entries, such as the gap between two adjacent commas, are skipped rather than
            // treated as errors.
            if (!StringUtils.isEmpty(one)) {
                if (one.contains("-")) {
                    String[] ipList = one.split("-");
                    // A range needs exactly one dash; an entry like a-b-c splits into three parts
                    // and rejects the whole list.
                    if (ipList.length != 2) {
                        ipIsLegal = false;
                        break;
                    }
                    // Both ends must be complete dotted addresses whose octets run from 0 to 255
                    // with no leading zeros or spaces, because matches() requires the pattern to
                    // cover the entire string.
                    if (pattern.matcher(ipList[0]).matches() && pattern.matcher(ipList[1]).matches()) {
                        temp = ipList(ipList[0], ipList[1]);
                        if (temp.size() == 0) {
                            ipIsLegal = false;
                            break;
                        }
                        allIP.addAll(temp);
                    } else {
                        ipIsLegal = false;
                        break;
                    }
                } else {
                    if (pattern.matcher(one).matches()) {
                        allIP.add(one);
                    } else {
                        ipIsLegal = false;
                        break;
                    }
                }
            }
        }
        // The LinkedHashSet keeps the configured order and drops repeats, for example addresses
        // that appear in two overlapping ranges.
        if (ipIsLegal) {
            IPMIIPBUFFER.addAll(allIP);
        }
    }

    private List<String> ipList(String ipo, String ipt) {
        LOGGER.info("Enter into method ipList()");
        
        List<String> out = new ArrayList<String>();
        try {
            String startStr = ipo.substring(0, ipo.lastIndexOf(".") + 1);

            // Compares the first three octets with the final dot excluded; only equal prefixes
            // produce any output.
            if (ipo.substring(0, ipo.lastIndexOf(".")).equals(ipt.substring(0, ipt.lastIndexOf(".")))) {
                int from = Integer.parseInt(ipo.substring(ipo.lastIndexOf(".") + 1, ipo.length()));
                int to = Integer.parseInt(ipt.substring(ipt.lastIndexOf(".") + 1, ipt.length()));
                if (from <= to) {
                    for (int i = from; i <= to; i++) {
                        out.add(startStr + i);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // The caller has already matched both ends against the IP pattern. If parsing fails
            // anyway, the method only logs, and the list it returns is still empty because parsing
            // happens before anything is added.
            LOGGER.error("IP set is NumberFormatException");
        }
        
        LOGGER.info("End method ipList()");
        return out;
    }

    /**
     * manageDevicePower.
     * 
     * @param requestBody  RequestBody
     * @param request  HttpServletRequest
     * @param response  HttpServletResponse
     * @throws IOException IOException
     */
    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.PUT)
    public void manageDevicePower(@RequestBody PowerType requestBody, HttpServletRequest request, 
        HttpServletResponse response) 
        throws IOException {
        // Handles one PUT in a fixed order: ping all blades, validate the IPMI credentials, read
        // the group power status, then dispatch on the power type. Every path ends by writing the
        // resulting ErrorData, or none, through outErrorToResponse.
        LOGGER.info("[{}][{}]  Enter into method manageDevicePower()", request.getRemoteHost(),
            request.getHeader("Admin"));

        ErrorData error = null;
        
        // Reachability is checked before any ipmitool call, so an unreachable blade blocks both
        // power-on and power-off.
        String pingOut = pingAllIpmiIP(IPMIIPBUFFER, request);
        if (!SUCCESS.equals(pingOut)) {
            LOGGER.error("[{}][{}]  Ping all ipmi ip faild ={}", 
                new Object[] {request.getRemoteHost(), request.getHeader("Admin"), pingOut});

            // The ping result is the concatenated per-blade failure text and is appended to the
            // message unchanged.
            error = new ErrorData("power_0005", null, "Forbid power on/off cluster because ping ipmi ip fail:"
                + pingOut);
            
            outErrorToResponse(error, response, request);
            
            // Returns immediately because outErrorToResponse has already closed the output stream.
            return;
        }
        
        // Platform credentials come from the Admin and Password headers and are used only for
        // power-off authentication; the IPMI credentials come from the request body.
        String userName = request.getHeader("Admin");
        String passWord = request.getHeader("Password");
        
        // Both IPMI fields are required for every power type, so a request with an unknown type
        // also gets this error when either field is empty.
        if (StringUtils.isEmpty(requestBody.getIpmiPassword()) 
            || StringUtils.isEmpty(requestBody.getIpmiUsername())) {
            LOGGER.error("[{}][{}]  Error, powerType is null or IPMI password is empty", request.getRemoteHost(),
                request.getHeader("Admin"));

            error = new ErrorData("power_0007", null, "Error, IPMI user name is empty or IPMI password is empty");
        } else {
            // Queries every blade and refreshes the shared status map that handlePowerOn later
            // reads, so this call must come before the power-type dispatch.
            String status = cheackBladePowerStatus(IPMIIPBUFFER, 
                requestBody.getIpmiUsername(), 
                requestBody.getIpmiPassword(),
                request).getType();
            
            LOGGER.info("[{}][{}]  Group power status ={}", 
                new Object[] {request.getRemoteHost(), request.getHeader("Admin"), status});
            
            // This group state arises when no blade's status could be read; the code treats it as
            // wrong IPMI credentials and checks it before looking at the power type.
            if (GroupPowerType.IPMIPASSWORDERROR.getType().equals(status)) {
                LOGGER.info("[{}][{}]  The IPMI password is wrong", request.getRemoteHost(),
                    request.getHeader("Admin"));
                
                error = new ErrorData("power_0006", "ipmi_password", 
                    "Forbid power on/off cluster because IPMI user name or password is wrong");
            } else if (POWER_ON.equals(requestBody.getPowerType())) {
                error = handlePowerOn(requestBody, request, status);
            } else if (POWER_OFF.equals(requestBody.getPowerType())) {
                error = handlePowerOff(request, userName, passWord, status);
            } else {
                LOGGER.error("[{}][{}]  Parameter error, the request's power_type is ={}", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), requestBody.getPowerType() });

                error = new ErrorData("power_0001", "power_type", "Unknown power type command");
            }
        }
        
        // A null error means success and produces an empty body with the response status left
        // unchanged.
        outErrorToResponse(error, response, request);
        
        LOGGER.info("[{}][{}]  End method manageDevicePower()", request.getRemoteHost(), request.getHeader("Admin"));
    }


    /**
     * Refuses only when every blade is already off, so mixed or unreadable group states still go
     * ahead. It authenticates the header credentials first, then posts the power-off request and
     * maps the reply to an error or to null.
     */
    private ErrorData handlePowerOff(HttpServletRequest request, String userName, 
        String passWord, String status) {
        ErrorData error = null;
        LOGGER.info("[{}][{}]  POWER_OFF", request.getRemoteHost(), request.getHeader("Admin"));
        if (GroupPowerType.OFF.getType().equals(status)) {
            LOGGER.info("[{}][{}]  System already power off", request.getRemoteHost(), request.getHeader("Admin"));
            error = new ErrorData("power_0002", null, "Cluster is already power off");
        } else {
            try {
                // Serves only as an authentication check. Any exception becomes a 401 error, which
                // outErrorToResponse answers with status 401 and no body, and nothing is posted.
                SystemTokenManager.generateToken(userName, passWord);
            } catch (Exception e) {
                LOGGER.error("{}Authentication is failed", LogUtil.getLogPrefix(request));
                error = new ErrorData("401", null, "Not authorize!");
                return error;
            }
            
            // Request body for the cluster system endpoint; action and force_mode are sent as
            // fixed numbers.
            JSONObject json = new JSONObject();
            json.put("action", 2);
            json.put("force_mode", 1);
            
            // The outgoing request carries the same header credentials that were just
            // authenticated.
            CommonRequest powerReq = new CommonRequest();
            powerReq.setNameforAu(userName);
            powerReq.setPasswordForAu(passWord);
            powerReq.setReqBody(json.toJSONString());
            //调用post函数
            PowerOffResponse resp = SendRestMessage
                .getInstance()
                .post("/api/v2/cluster/system", powerReq, PowerOffResponse.class);
            
            // Reply code 0 is success and leaves error null. Any other code is passed through with
            // the reply's own description, and a reply with no error object is reported as
            // power_0006.
            if (resp.getError() != null && "0".equals(resp.getError().getCode())) {
                LOGGER.info("[{}][{}]  Power off success", request.getRemoteHost(), request.getHeader("Admin"));
            } else if (resp.getError() != null) {
                error = new ErrorData(resp.getError().getCode(), null, resp.getError().getDescription());
                LOGGER.error("[{}][{}]  Power off error ={}", 
                    new Object[] {request.getRemoteHost(), 
                    request.getHeader("Admin"), "power_0006 <--> " + resp.getError().getDescription()});
            } else {
                error = new ErrorData("power_0006", null, "power off failed");
                LOGGER.error("[{}][{}]  Power off error ={}", 
                    new Object[] {request.getRemoteHost(), 
                    request.getHeader("Admin"), "power_0006 <--> power off failed"});
            }
        }
        
        return error;
    }

    /**
     * Refuses only when every blade is already on; otherwise it sends power-on to the blades and
     * turns any collected failure text into power_0004.
     */
    private ErrorData handlePowerOn(PowerType requestBody, HttpServletRequest request, String status) {
        LOGGER.info("POWER_ON");
        ErrorData error = null;
        if (GroupPowerType.ON.getType().equals(status)) {
            LOGGER.info("[{}][{}]  System already power on", request.getRemoteHost(), request.getHeader("Admin"));
            error = new ErrorData("power_0003", null, "Cluster is already power on");
        } else {
            // Reads the status map that cheackBladePowerStatus refreshed earlier in this same
            // request.
            String out = ipmiToPowerOn(IPMIIPBUFFER,
                requestBody.getIpmiUsername(), 
                requestBody.getIpmiPassword(),
                POWERSTAUTS,
                request);
            
            if (!SUCCESS.equals(out)) {
                LOGGER.error("[{}][{}]  Power on faild ={}", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), out});
                
                error = new ErrorData("power_0004", null, "Cluster power on fail:" + out);
            } else {
                LOGGER.info("[{}][{}]  Power on success", request.getRemoteHost(), request.getHeader("Admin"));
            }
        }
        return error;
    }

    /**
     * Pings each address once. Returns SUCCESS when every address replies, otherwise the failure
     * messages joined with >>-<< separators; an empty set returns a configuration error instead.
     */
    private String pingAllIpmiIP(Set<String> hostIP, HttpServletRequest request ) {
        String pingCommand = "ping -c 1 -i 2 {0}";
        // The leading space keeps 100% packet loss from matching, so only output reporting exactly
        // 0% loss counts as reachable.
        String pingSuccess = " 0% packet loss";
        
        StringBuilder builder = new StringBuilder("");
        if (CollectionUtils.isEmpty(hostIP)) {
            return "Error, the set IPMI ip of property file is wrong, please cheack";
        }

        String outInfo = null;
        // Every address is tried even after a failure, so the message lists all unreachable
        // blades; two failures give two joined messages.
        for (String one : hostIP) {
            outInfo = cmdUtils.executePowerCmd(MessageFormat.format(pingCommand, one), 30, true);
            LOGGER.error("[{}][{}]  Ping ={} out info is ={}", 
                new Object[] {request.getRemoteHost(), request.getHeader("Admin"), one, outInfo});
            if (outInfo.contains(pingSuccess)) {
                LOGGER.info("[{}][{}]  This set blade ip ={} can ping success", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), one});
            } else {
                builder.append(MessageFormat.format("Blade {0} connect fail, please check network>>-<<", one));
            }
        }

        // Any collected text takes precedence over SUCCESS, and the caller treats everything other
        // than SUCCESS as failure.
        if (!StringUtils.isEmpty(builder.toString())) {
            return builder.toString();
        }
        return SUCCESS;
    }
    
    /**
     * Writes the outcome. A null error leaves the body empty; code 401 sets status 401 with no
     * body; any other code sets 400 and writes the error as UTF-8 JSON. The stream is closed in
     * every case.
     */
    private void outErrorToResponse(ErrorData error, HttpServletResponse response, HttpServletRequest request)
        throws IOException {
        LOGGER.info("[{}][{}]  Enter into method outErrorToResponse()", request.getRemoteHost(),
            request.getHeader("Admin"));
        
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (null != error) {
            // Codes are compared as strings, so only the exact code 401 skips the JSON body.
            if (!"401".equals(error.getCode())) {
                LOGGER.error("[{}][{}]  Power set error is ={}", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), JsonUtils.toJson(error)});
                
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.write(JsonUtils.toJson(error).getBytes(StandardCharsets.UTF_8));
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
        out.close();
        
        LOGGER.info("[{}][{}]  End method outErrorToResponse()", request.getRemoteHost(),
            request.getHeader("Admin"));
    }

    /**
     * Sends ipmitool power on to each address whose recorded status is on or off, including blades
     * that are already on, and collects failure text. Addresses with unknown status get no command
     * and are reported as connection failures. Example: with A on, B off and C unknown, the
     * command goes to A and B, and C's failure is returned, which the caller turns into
     * power_0004.
     */
    private String ipmiToPowerOn(Set<String> hostIP, String userName, String passWord, 
        Map<String, Integer> bladeStatus,
        HttpServletRequest request) {
        LOGGER.info("[{}][{}]  Enter into method ipmiToPowerOn()", request.getRemoteHost(),
            request.getHeader("Admin"));

        if (CollectionUtils.isEmpty(hostIP)) {
            return "Error, the set IPMI ip of property file is wrong, please cheack";
        }

        // The command prefix comes from NorootUtils; MessageFormat fills in host, IPMI user and
        // password for each blade.
        String command = NorootUtils.
            convertSudoCmd("ipmitool") 
            + " -I lanplus -H {0} -U {1} -P {2} power on";
        String builder = null;
        StringBuilder out = new StringBuilder("");
        for (String one : hostIP) {
            // The map value is unboxed here, so each address needs an entry; the status check
            // earlier in the same request stores one for every address in the set.
            if (UNKONOW != bladeStatus.get(one)) {
                builder = cmdUtils.executePowerCmd(MessageFormat.format(
                    command, 
                    one,
                    userName,
                    passWord),
                    30,
                    true);
                LOGGER.info("[{}][{}]  One blade power on result ={}", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), builder});
                // Empty output is only logged and not added to the failures, so on its own it does
                // not stop the method from returning SUCCESS.
                if (StringUtils.isEmpty(builder)) {
                    LOGGER.error("[{}][{}]  Blade{}Power is already Up/On or can not connect", 
                        new Object[] {request.getRemoteHost(), request.getHeader("Admin"), one});
                } else {
                    // Success is recognised by this exact ipmitool output text; any other
                    // non-empty output counts as a failure.
                    if (builder.contains("Chassis Power Control: Up/On")) {
                        LOGGER.info("[{}][{}]  Blade ={} power Up/On sucess", 
                            new Object[] {request.getRemoteHost(), request.getHeader("Admin"), one});
                    } else {
                        LOGGER.error("[{}][{}]  Blade {} power Up/On faild", 
                            new Object[] {request.getRemoteHost(), request.getHeader("Admin"), builder});
                        out.append("Blade ").append(one).append(" power Up/On faild>>-<<");
                    }
                }
            } else {
                out.append("Blade ").append(one).append(" connect fail, please check network>>-<<");
            }
        }
        
        // When failures were collected, the text is returned and the closing log line is skipped.
        if (!StringUtils.isEmpty(out.toString())) {
            return out.toString();
        }
        LOGGER.info("[{}][{}]  End method ipmiToPowerOn()", request.getRemoteHost(),
            request.getHeader("Admin"));
        return SUCCESS;
    }
    
    /**
     * Reads each blade's power state with ipmitool power status and stores 1, 0 or -1 per address
     * in the shared map. It then folds the counts into one group state: all on gives ON, all off
     * gives OFF, all unreadable gives IPMIPASSWORDERROR, and any mix gives UNKNOW. Example: three
     * blades with two on and one off give UNKNOW.
     */
    private GroupPowerType cheackBladePowerStatus(Set<String> hostIP, String userName, String passWord,
        HttpServletRequest request) {
        String command = NorootUtils.
            convertSudoCmd("ipmitool") 
            + " -I lanplus -H {0} -U {1} -P {2} power status";
        StringBuilder builder = new StringBuilder("");
        for (String one : hostIP) {
            // The builder is reused across blades, so it is cleared before each command's output
            // is appended.
            builder.delete(0, builder.length());
            builder.append(cmdUtils.executePowerCmd(MessageFormat.format(
                command, one, userName, passWord), 30, true));
            LOGGER.info("[{}][{}]  One blade power on result ={}", 
                new Object[] {request.getRemoteHost(), request.getHeader("Admin"), builder.toString()});
            // The output text alone decides the state; output containing neither phrase, such as
            // an authentication or network error, is stored as unknown.
            if (builder.toString().contains("Chassis Power is on")) {
                POWERSTAUTS.put(one, ON);
            } else if (builder.toString().contains("Chassis Power is off")) {
                POWERSTAUTS.put(one, OFF);
            } else {
                POWERSTAUTS.put(one, UNKONOW);
                LOGGER.error("[{}][{}]  Can not gain blade ={} power type", 
                    new Object[] {request.getRemoteHost(), request.getHeader("Admin"), one});
            }
        }
        int powerOnNumber = 0;
        int powerOffNumber = 0;
        int unknowNumber = 0;
        // Counting walks the static set rather than the hostIP argument, which are the same set
        // for the only caller; addresses missing from the map are not counted.
        for (String one : IPMIIPBUFFER) {
            if (null != POWERSTAUTS.get(one)) {
                if (ON == POWERSTAUTS.get(one)) {
                    powerOnNumber += 1;
                } else if (OFF == POWERSTAUTS.get(one)) {
                    powerOffNumber += 1;
                } else {
                    unknowNumber += 1;
                }
            }
        }
        
        LOGGER.info("[{}][{}]  PowerOnNumber, powerOffNumber, unknowNumber and totle blade number is ={}, ={}, ={}, ={}",
            new Object[] {request.getRemoteHost(), 
            request.getHeader("Admin"), powerOnNumber, powerOffNumber, unknowNumber, IPMIIPBUFFER.size()});
        
        // Each comparison needs every blade in the same state. With an empty set all counts equal
        // zero and ON would be returned, but the earlier ping check rejects an empty set first.
        if (powerOnNumber == IPMIIPBUFFER.size()) {
            return GroupPowerType.ON;
        } else if (powerOffNumber == IPMIIPBUFFER.size()) {
            return GroupPowerType.OFF;
        } else if (unknowNumber == IPMIIPBUFFER.size()) {
            return GroupPowerType.IPMIPASSWORDERROR;
        }
        
        return GroupPowerType.UNKNOW;
    }
}
