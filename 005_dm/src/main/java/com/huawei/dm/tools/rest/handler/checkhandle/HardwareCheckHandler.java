/*
 * Runs hardware pre-checks on one node, or on two when the HA mode is "double", by running shell
 * commands through the primary and standby Shell and raising error codes through
 * ExceptionHandleUtil when a node falls short. doJob first refills the shared HaInfo hardware map
 * with each node's model, baseboard and installed memory, then runs the node model check.
 * Depending on the scene, it then checks memory against a per-model spec read from a JSON file,
 * checks free memory, vCPU count and free disk space against fixed minimums, and checks that both
 * nodes fall in the same memory-derived node-capacity band. Every command result passes through
 * getPrimaryResult or getStandbyResult, which raise an error on a non-zero exit and re-read df
 * when its fourth column held a percentage; checkByType then routes each result by its type tag.
 */
package com.huawei.dm.tools.rest.handler.checkhandle;

import com.alibaba.fastjson.JSON;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.HardwareInfo;
import com.huawei.dm.tools.bean.commonenum.DeployScenesEnum;
import com.huawei.dm.tools.bean.commonenum.SceneSpec;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;
import com.huawei.dm.tools.rest.service.CheckNodeModelService;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 硬件检查
 *
 */
public class HardwareCheckHandler extends AbstractJobHandler {
    private static final Logger LOGGER = LogManager.getLogger(HardwareCheckHandler.class);

    /**
     * Absolute path of the hardware spec JSON under the classpath root; it is read again on every
     * spec lookup rather than cached.
     */
    private static String sceneSpecFile;

    static {
        // If the classpath root cannot be turned into a URI, the error is only logged and
        // sceneSpecFile stays null for every later spec read.
        try {
            sceneSpecFile = HardwareCheckHandler.class.getResource("/").toURI().getPath()
                    + "config/solution_hardware_spec.json";
        } catch (URISyntaxException e) {
            LOGGER.error("get path error", e);
        }
    }

    /**
     * Shared with the caller and mutated here: fillHardwareInfo clears its hardware map and
     * refills it under the keys "primary" and "standby", which doCheckMem and doCheckMemGap read
     * back, and its HA mode "double" decides whether the standby node is checked at all.
     */
    private final HaInfo haInfo;

    private final Shell primaryShell;

    /**
     * Used only when the HA mode is "double"; in single mode no standby command is ever run.
     */
    private final Shell standbyShell;

    private final RequestInfo requestInfo;

    private final String solutionScenes;

    /**
     * 硬件检查
     *
     * @param haInfo ha信息
     * @param primaryShell shell
     * @param standbyShell shell
     * @param requestInfo req
     * @param solutionScenes 部署场景
     */
    public HardwareCheckHandler(final HaInfo haInfo, final Shell primaryShell, final Shell standbyShell,
        final RequestInfo requestInfo, String solutionScenes) {
        this.haInfo = haInfo;
        this.primaryShell = primaryShell;
        this.standbyShell = standbyShell;
        this.requestInfo = requestInfo;
        this.solutionScenes = solutionScenes;
    }

    /**
     * Returns the resolved spec path, or null when the static block failed to resolve it.
     */
    public static String getSceneSpecFile() {
        return sceneSpecFile;
    }

    @Override
    public void doJob() throws CustomException {
        preCheckByScenes(requestInfo, solutionScenes, haInfo);
    }

    /**
     * Order matters: hardware facts are gathered before any check that reads them. Generic and
     * media scenes get only the fixed resource checks. Video and archive scenes get the spec
     * memory check, the same resource checks and the primary/standby gap check. Any other scene
     * value stops after the model check.
     */
    private void preCheckByScenes(RequestInfo requestInfo, String solutionScenes, HaInfo haInfo) {
        // Must run before the scene memory checks, which read the map this fills; clearing first
        // keeps entries from an earlier run from leaking in.
        fillHardwareInfo();
        // 节点型号检查
        CheckNodeModelService.getInstance().checkNodeModel(solutionScenes, haInfo, requestInfo);
        if (!DeployScenesEnum.GENERIC.getValue().equals(solutionScenes)
            && !DeployScenesEnum.MEDIA_SCENES.getValue().equals(solutionScenes)) {
            if (DeployScenesEnum.VIDEO_SCENES.getValue().equals(solutionScenes)
                || DeployScenesEnum.ARCHIVE_SCENES.getValue().equals(solutionScenes)) {
                preCheckMemByScenes(requestInfo, haInfo, solutionScenes);
                checkGenericScenes(requestInfo);
                doCheckMemGap();
            }
            return;
        }
        // 其它 通用检查
        checkGenericScenes(requestInfo);
    }

    /**
     * Seven checks run in a fixed order, and the first node that falls below a threshold raises an
     * error, so later checks do not run. The df commands print the fourth column, which df reports
     * as available space.
     */
    private void checkGenericScenes(RequestInfo requestInfo) {
        // grep em keeps the Mem line of free, and awk prints its total and used as "total#used",
        // for example "16318412#4021560". getMemSize later turns that into total minus used.
        preCheck(haInfo, requestInfo, "free |grep em|awk '{if(total!=\"\"){printf(\"%s#%s\",total,used)};total=$2;used=$3}END{if(total!=\"\"){printf(\"%s#%s\",total,used)};}'| sed 's/^\\s\\{1,\\}//'", "mem");
        preCheck(haInfo, requestInfo, "cat /proc/cpuinfo|grep processor| wc -l| sed 's/^\\s\\{1,\\}//'", "vcpu");
        // The CHECK_DIR placeholder is replaced with the mount path; the retry in
        // getPrimaryResult/getStandbyResult recovers this path from the text before the first
        // pipe, starting at the first "/".
        preCheck(haInfo, requestInfo, "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", "/opt"), "opt");
        preCheck(haInfo, requestInfo, "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", "/var/log"), "var");
        preCheck(haInfo, requestInfo, "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", "/tmp"), "tmp");
        preCheck(haInfo, requestInfo, "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", "/home"), "home");
        preCheck(haInfo, requestInfo, "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", "/"), "/");
    }

    /**
     * The primary result is always gathered first. In single mode, checkByType receives a null
     * standby, which checkMem and checkSizeResult return before reading.
     */
    private void preCheck(HaInfo haInfo, RequestInfo requestInfo, String command, String type) {
        LOGGER.info(command);
        CommandResult primary = getPrimaryResult(requestInfo, command, type);
        if ("double".equals(haInfo.getHaMode())) {
            CommandResult standby = getStandbyResult(requestInfo, command, type);
            checkByType(haInfo, requestInfo, type, primary, standby);
        } else {
            checkByType(haInfo, requestInfo, type, primary, null);
        }
    }

    /**
     * Collects failures from both nodes before raising, so one error names every short node. The
     * two argument strings are the comma-joined IPs and the required sizes in matching order, for
     * example "64GB,64GB" when both nodes fail.
     */
    private void preCheckMemByScenes(RequestInfo requestInfo, HaInfo haInfo, String solutionScenes) {

        List<String> errorIpList = new ArrayList<String>();
        List<String> errorMemList = new ArrayList<>();
        doCheckMem("primary", errorIpList, errorMemList, solutionScenes);
        if ("double".equals(haInfo.getHaMode())) {
            doCheckMem("standby", errorIpList, errorMemList, solutionScenes);
        }

        if (CollectionUtils.isNotEmpty(errorIpList)) {
            String errorIp = String.join(",", errorIpList);
            String mem = String.join(",", errorMemList);
            ExceptionHandleUtil.throwErrorCode(errorIp, new String[]{errorIp, mem}, requestInfo, 1356944904L);
        }
        LOGGER.info("check mem by scene success.");
    }

    /**
     * Compares a node's installed memory, measured by the dmidecode script in fillHardwareInfo,
     * against the spec entry for its model and baseboard.
     */
    private void doCheckMem(String role, List<String> errorIpList, List<String> errorMemList, final String solutionScenes) {
        HardwareInfo hardwareInfo;
        if ("primary".equals(role)) {
            // The map must already hold this role; fillHardwareInfo puts "standby" only in double
            // mode, which is also the only case in which this method is called for the standby.
            hardwareInfo = haInfo.getHardwareInfoMap().get("primary");
        } else {
            hardwareInfo = haInfo.getHardwareInfoMap().get("standby");
        }
        LOGGER.info("check hardware info is {}", hardwareInfo);
        String content = DeployFileUtils.readJsonFile(sceneSpecFile);
        // The archive scene reads the "archive_standard" list. Every other caller scene, which
        // here can only be video, reads "video_standard".
        String licenseType = DeployScenesEnum.ARCHIVE_SCENES.getValue().equals(solutionScenes) ?
            "archive_standard" : "video_standard";
        List<SceneSpec> specList = JSON.parseArray(JSON.parseObject(content).getString(licenseType), SceneSpec.class);
        LOGGER.info("mem list: {}", specList.stream().map(SceneSpec::getMem).collect(Collectors.toList()));
        // Keep entries for this model; the baseboard is used only to break a tie between several
        // of them.
        specList.removeIf(spec -> !hardwareInfo.getModel().equals(spec.getModel()));
        if (specList.size() > 1) {
            // If several entries still match after this, the first one is used.
            specList.removeIf(spec -> !hardwareInfo.getBoard().equals(spec.getBaseBoard()));
        }
        // A model missing from the spec is not an error; the node is simply not checked.
        if (specList.size() == 0) {
            LOGGER.info("no match device type in spec file, no need to check;");
            return;
        }
        // 规格中的内存单位为GB，换算为KB后比较
        long nodeMem = hardwareInfo.getMemorySize();
        // Spec memory is in GB and node memory in KB. For example, 64 gives 67108864 KB, and a
        // node with two 32 GB modules reports exactly 67108864, which passes because the
        // comparison is strict.
        long needMem = specList.get(0).getMem() * 1024L * 1024L;
        if (nodeMem <  needMem) {
            LOGGER.error("check mem failed, node mem: {}, need mem: {}", nodeMem, needMem);
            errorIpList.add(hardwareInfo.getNodeIp());
            errorMemList.add(specList.get(0).getMem() + "GB");
        }
    }

    /**
     * Raises an error when the two nodes' memory maps to different node-capacity values from
     * getMaxNodeByMem. Single mode, a missing map entry or a spec lookup miss on either node skips
     * the check without error.
     */
    private void doCheckMemGap() {
        if (!"double".equals(haInfo.getHaMode())) {
            LOGGER.info("single model no need to check");
            return;
        }
        Map<String, HardwareInfo> hardwareInfoMap = haInfo.getHardwareInfoMap();
        HardwareInfo primaryHardwareInfo = hardwareInfoMap.get("primary");
        HardwareInfo standbyHardwareInfo = hardwareInfoMap.get("standby");
        if (primaryHardwareInfo == null || standbyHardwareInfo == null) {
            LOGGER.info("hardware info is {}, no need to check", hardwareInfoMap);
            return;
        }
        // Both lookups use the video list even in the archive scene, so the bands come from video
        // specs.
        Optional<SceneSpec> primarySceneSpecOptional = getSceneSpecOptional(primaryHardwareInfo.getModel(),
            primaryHardwareInfo.getBoard());
        Optional<SceneSpec> standBySceneSpecOptional = getSceneSpecOptional(standbyHardwareInfo.getModel(),
            standbyHardwareInfo.getBoard());

        if (!primarySceneSpecOptional.isPresent() || !standBySceneSpecOptional.isPresent()) {
            LOGGER.warn("hardware info from config is empty: {}, {}", primarySceneSpecOptional, standBySceneSpecOptional);
            return;
        }
        int primaryNodeCnt = getMaxNodeByMem(primarySceneSpecOptional.get(), primaryHardwareInfo.getMemorySize());
        int standbyNodeCnt = getMaxNodeByMem(standBySceneSpecOptional.get(), standbyHardwareInfo.getMemorySize());

        // The empty IP string means the error is not tied to one node.
        if (primaryNodeCnt != standbyNodeCnt) {
            LOGGER.error("primary node mem is {} and max node cnt is {} but standby node mem is {} and max node cnt is {}",
                primaryHardwareInfo.getMemorySize(), primaryNodeCnt, standbyHardwareInfo.getMemorySize(), standbyNodeCnt);
            ExceptionHandleUtil.throwErrorCode("", requestInfo, 1356944905L);
        }
    }

    /**
     * Records model, baseboard and installed memory for each node. These commands pass a null
     * type, so they never take the df retry path keyed on type.
     */
    private void fillHardwareInfo() {
        // 清空原来的硬件信息
        haInfo.getHardwareInfoMap().clear();

        // 查询主硬件信息
        String primaryModle = getResultStr(getPrimaryResult(requestInfo, "dmidecode -t 1 | grep -i \"Product Name\"" +
            " | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'", null));
        // dmidecode type 1 above gives the system product name, and type 2 here gives the
        // baseboard's; sed and getResultStr strip surrounding whitespace, and an empty output
        // becomes "".
        String primaryBoard = getResultStr(getPrimaryResult(requestInfo, "dmidecode -t 2 | grep -i \"Product Name\"" +
            " | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'", null));

        // 内存总大小命令
        long primaryMem = getMemSize(getPrimaryResult(requestInfo, "total_memory_size=0;memory_device_list=$(dmidecode -t memory" +
            " 2>/dev/null | grep -A16 \"Memory Device$\" | grep 'Size' | grep -v \"No Module Installed\");if [ -z \"$memory_device_list\" ];" +
            " then total_memory_size=$(free | awk -F \" \" '{print $2}'|sed -n '2p' 2>&1);fi;OIFS=\"$IFS\";IFS=$'\\n';" +
            "for memory_device in ${memory_device_list};" +
            " do memory_size=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'|awk -F' ' '{print $1}');" +
            "memory_unit=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'|awk -F' ' '{print $2}');" +
            "if [[ \"${memory_unit}\" =~ \"TB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024 * 1024];fi;" +
            "if [[ \"${memory_unit}\" =~ \"GB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024];fi;" +
            "if [[ \"${memory_unit}\" =~ \"MB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024];fi;" +
            "if [[ \"${memory_unit}\" =~ \"KB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size];fi;IFS=\"$OIFS\";done;echo ${total_memory_size}", "mem"));
        // The memory script above converts each populated module's Size from TB, GB, MB or KB into
        // KB and sums them, so two "32 GB" modules give 67108864. When dmidecode lists no modules
        // it falls back to the Mem total from free. The single number it prints reaches getMemSize
        // as a one-element result, which is read as the total.
        haInfo.getHardwareInfoMap().put("primary", buildHardwareInfo(primaryModle, primaryBoard, haInfo.getHostPrimary().getNodeMgrIp(), primaryMem));

        // 查询备硬件信息
        if ("double".equals(haInfo.getHaMode())) {
            // The standby is queried with the same commands, and its entry is keyed "standby" so
            // doCheckMem and doCheckMemGap can find it.
            String standbyModle = getResultStr(getStandbyResult(requestInfo, "dmidecode -t 1 | grep -i \"Product Name\"" +
                " | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'", null));
            String standbyBoard = getResultStr(getStandbyResult(requestInfo, "dmidecode -t 2 | grep -i \"Product Name\"" +
                " | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'", null));
            long standbyMem = getMemSize(getStandbyResult(requestInfo, "total_memory_size=0;memory_device_list=$(dmidecode -t memory" +
                " 2>/dev/null | grep -A16 \"Memory Device$\" | grep 'Size' | grep -v \"No Module Installed\");if [ -z \"$memory_device_list\" ];" +
                " then total_memory_size=$(free | awk -F \" \" '{print $2}'|sed -n '2p' 2>&1);fi;OIFS=\"$IFS\";IFS=$'\\n';" +
                "for memory_device in ${memory_device_list};" +
                " do memory_size=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'|awk -F' ' '{print $1}');" +
                "memory_unit=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'|awk -F' ' '{print $2}');" +
                "if [[ \"${memory_unit}\" =~ \"TB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024 * 1024];fi;" +
                "if [[ \"${memory_unit}\" =~ \"GB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024];fi;" +
                "if [[ \"${memory_unit}\" =~ \"MB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024];fi;" +
                "if [[ \"${memory_unit}\" =~ \"KB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size];fi;IFS=\"$OIFS\";done;echo ${total_memory_size}", "mem"));
            haInfo.getHardwareInfoMap().put("standby", buildHardwareInfo(standbyModle, standbyBoard, haInfo.getHostStandby().getNodeMgrIp(), standbyMem));
        }

        LOGGER.info("hardware map info is {}", haInfo.getHardwareInfoMap());

    }

    private HardwareInfo buildHardwareInfo(String model, String board, String nodeIp, long memSize) {
        HardwareInfo hardwareInfo = new HardwareInfo();
        hardwareInfo.setModel(model);
        hardwareInfo.setBoard(board);
        hardwareInfo.setNodeIp(nodeIp);
        hardwareInfo.setMemorySize(memSize);
        return hardwareInfo;
    }

    /**
     * Returns empty when the model is unknown or when several entries share the model and exactly
     * one does not also match the baseboard. doCheckMem instead takes the first of several
     * matches.
     */
    private Optional<SceneSpec> getSceneSpecOptional(String model, String baseboard) {
        // 场景文件统一使用视频的
        List<SceneSpec> specList = JSON.parseArray(JSON.parseObject(DeployFileUtils.readJsonFile(sceneSpecFile))
            .getString("video_standard"), SceneSpec.class);
        List<SceneSpec> resultByModel = specList.stream()
            .filter(e -> e.getModel().equals(model)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(resultByModel)) {
            LOGGER.warn("cannot find {} and {} from config file", model, baseboard);
            return Optional.empty();
        } else if (resultByModel.size() == 1) {
            return Optional.of(resultByModel.get(0));
        }
        // Only reached when two or more entries share the model; the baseboard must then pick out
        // exactly one.
        List<SceneSpec> resultByBaseBoard = specList.stream()
            .filter(e -> e.getModel().equals(model) && baseboard.equals(e.getBaseBoard())).collect(Collectors.toList());
        if (resultByBaseBoard.size() != 1) {
            return Optional.empty();
        }
        return Optional.of(resultByBaseBoard.get(0));
    }

    /**
     * Turns memory above the spec minimum into a node count. Extra memory is counted in 16 GB
     * steps (16777216 KB), rounded up, at 128 per step on a base of 40, and the result is capped
     * at 256. With a 64 GB spec: 64 GB or less gives 40, 72 GB gives 1 step and 168, and 96 GB
     * gives 2 steps and 296, capped to 256. So the only possible results are 40, 168 and 256.
     */
    private int getMaxNodeByMem(SceneSpec sceneSpec, long totalMemory) {
        long minMemory = sceneSpec.getMem() * 1024L * 1024L;
        if (totalMemory <= minMemory) {
            return 40;
        } else {
            // The remainder adds one step for any partial 16 GB, which makes the division round
            // up.
            int remainder = (totalMemory - minMemory) % (16 * 1024 * 1024L) == 0 ? 0 : 1;
            int result = (int) ((((totalMemory - minMemory) / (16 * 1024 * 1024L)) + remainder) * 128 + 40L);
            return Math.min(result, 256);
        }
    }

    /**
     * Null or empty output as judged by isNULLStr becomes "", so callers never receive null.
     */
    private String getResultStr(CommandResult result) {
        String resultStr = "";
        if (!StringUtils.isNULLStr(result.getCommandResult())) {
            resultStr = result.getCommandResult().trim();
        }
        return resultStr;
    }

    /**
     * Mirrors getPrimaryResult against the standby shell and reports failures with the standby
     * management IP.
     */
    private CommandResult getStandbyResult(RequestInfo requestInfo, String command, String type) {
        CommandResult standby = this.standbyShell.execute(command);
        LOGGER.info("standby.getCommandResult(): {}", standby.getCommandResult());
        if (standby.getExitCode() != 0) {
            LOGGER.error("{} execute {} failed. Detail: {}", this.haInfo.getHostStandby().getNodeMgrIp(), command, standby.getCommandResult());
            ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostStandby().getNodeMgrIp(), requestInfo, 48322159L);
        } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(standby.getCommandResult()) && standby.getCommandResult().trim().contains("%") && !type.equals("mem") && !type.equals("vcpu")) {
            // Takes the text before the first pipe, such as "df /opt ", and keeps it from the
            // first "/" so that the same mount is queried again.
            String dir = command.split("\\|")[0];
            dir =  dir.substring(dir.indexOf("/")).trim();
            command = "df CHECK_DIR |grep -v Available | awk '{print $3}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", dir);
            standby = this.standbyShell.execute(command);
            if (standby.getExitCode() != 0) {
                LOGGER.error("{} execute {} failed. Detail: {}", this.haInfo.getHostStandby().getNodeMgrIp(), command, standby.getCommandResult());
                ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostStandby().getNodeMgrIp(), requestInfo, 48322159L);
            }
        } else {
            LOGGER.warn("unknown scenes");
        }
        return standby;
    }

    /**
     * Runs the command on the primary. A non-zero exit raises error 48322159 with the primary
     * management IP. For disk types, output containing "%" means the fourth df column held a use
     * percentage rather than available space, as happens when df wraps a long device name onto its
     * own line and the numbers shift left; the third column is then read instead.
     */
    private CommandResult getPrimaryResult(RequestInfo requestInfo, String command, String type) {
        CommandResult primary = this.primaryShell.execute(command);
        LOGGER.info("primary.getCommandResult(): {}", primary.getCommandResult());
        if (primary.getExitCode() != 0) {
            LOGGER.error("{} execute {} failed. Detail: {}",this.haInfo.getHostPrimary().getNodeMgrIp(), command, primary.getCommandResult());
            ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, 48322159L);
        } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(primary.getCommandResult()) && primary.getCommandResult().trim().contains("%") && !"mem".equals(type) && !"vcpu".equals(type)) {
            String dir = command.split("\\|")[0];
            dir = dir.substring(dir.indexOf("/")).trim();
            // After the shift the available-space figure sits in the third column; a failed retry
            // raises the same error as a failed first run.
            command = "df CHECK_DIR |grep -v Available | awk '{print $3}'| sed 's/^\\s\\{1,\\}//'".replace("CHECK_DIR", dir);
            primary = this.primaryShell.execute(command);
            if (primary.getExitCode() != 0) {
                LOGGER.error("{} execute {} failed. Detail: {}", this.haInfo.getHostPrimary().getNodeMgrIp(), command, primary.getCommandResult());
                ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, 48322159L);
            }
        } else {
            // Every successful result without a percentage reaches this branch, including all mem
            // and vcpu results, and is returned unchanged.
            LOGGER.warn("unknown scenes");
        }
        return primary;
    }

    /**
     * 按类型检查
     *
     * @param haInfo ha信息
     * @param requestInfo req
     * @param type 检查类型
     * @param primary primary
     * @param standby standby
     */
    private void checkByType(HaInfo haInfo, RequestInfo requestInfo, String type, CommandResult primary, CommandResult standby) {
        // Thresholds compare against df's figures, read here as KB: /opt needs 10485760 (10 GB),
        // /var/log 5 GB, /home 1 GB, and /tmp and / 512000 (500 MB); vcpu needs 4 processors.
        // Unrecognized types are ignored.
        switch (type) {
            case "mem":
                checkMem(haInfo, requestInfo, primary, standby);
                break;
            case "vcpu":
                checkSizeResult(primary, standby, 4L, 1088509445L);
                break;
            case "opt":
                checkSizeResult(primary, standby, 10 * 1024 * 1024L, 48322207L);
                break;
            case "var":
                checkSizeResult(primary, standby, 5 * 1024 * 1024L, 48322208L);
                break;
            case "tmp":
                checkSizeResult(primary, standby, 500 * 1024L, 48322209L);
                break;
            case "home":
                checkSizeResult(primary, standby, 1024 * 1024L, 48322101L);
                break;
            case "/":
                checkSizeResult(primary, standby, 500 * 1024L, 48322113L);
                break;
            default:
                break;
        }
    }

    /**
     * Compares free memory (total minus used from free) against 8388608 KB, which is 8 GB. When
     * both nodes fall short, both IPs are joined with a comma into one error; otherwise the single
     * short node is named.
     */
    private void checkMem(HaInfo haInfo, RequestInfo requestInfo, CommandResult primary, CommandResult standby) {
        long primarySize = getMemSize(primary);
        if (!"double".equals(haInfo.getHaMode())) {
            if (primarySize < 8 * 1024 * 1024L) {
                ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, 1088509444L);
            }
        }
        if (!"double".equals(haInfo.getHaMode())) {
            LOGGER.info("single mode, return");
            return;
        }
        long standbySize = getMemSize(standby);
        if (primarySize < 8 * 1024 * 1024L && standbySize < 8 * 1024 * 1024L) {
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp() + "," + haInfo.getHostStandby().getNodeMgrIp(), requestInfo, 1088509444L);
        } else if (primarySize < 8 * 1024 * 1024L) {
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, 1088509444L);
        } else if (standbySize < 8 * 1024 * 1024L) {
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostStandby().getNodeMgrIp(), requestInfo, 1088509444L);
        } else {
            LOGGER.warn("unknown size");
        }
    }

    /**
     * An output without "#", such as the dmidecode script's "67108864", is read as a total.
     * "total#used" is read as total minus used. An empty output gives 0, which fails any memory
     * minimum.
     */
    private long getMemSize(CommandResult rs) {
        if (StringUtils.isNULLStr(rs.getCommandResult())) {
            return 0;
        }
        String mem = rs.getCommandResult().trim();
        LOGGER.info("get mem info from node result is : {}", rs.getCommandResult().trim());
        String[] arr = mem.split("#");
        if (arr.length == 0) {
            LOGGER.info("memcheck, arr length is 0");
            return 0;
        } else if (arr.length == 1) {
            LOGGER.info("memcheck, arr length is 1");
            return getTotalMem(arr);
        } else if (arr.length == 2) {
            long memFree = getFreeMem(arr);
            LOGGER.info("mem free in node is [{}]", memFree);
            return memFree;
        }
        return 0;
    }

    /**
     * 获取总内存大小
     *
     * @param memInfoArr memInfoArr
     * @return long long
     */
    private long getTotalMem(final String[] memInfoArr) {
        if (memInfoArr == null || memInfoArr.length < 1) {
            return 0L;
        }
        return Long.parseLong(Utils.getDigits(memInfoArr[0]));
    }

    /**
     * 获取剩余部分内存大小
     *
     * @param memInfoArr memInfoArr
     * @return free mem
     */
    private long getFreeMem(final String[] memInfoArr) {
        if (memInfoArr == null || memInfoArr.length < 2) {
            return 0L;
        }
        // For example, "16318412#4021560" gives 16318412 - 4021560 = 12296852.
        return Long.parseLong(Utils.getDigits(memInfoArr[0])) - Long.parseLong(Utils.getDigits(memInfoArr[1]));
    }

    /**
     * Shared by the vCPU and disk checks and raised with the caller's error code. In double mode
     * both nodes are parsed before comparing, so a single error can name both IPs.
     */
    private void checkSizeResult(CommandResult primary, CommandResult standby, Long expectSize, Long errorCode) {
        // An output with no digits leaves an empty string, which Long.parseLong rejects with a
        // NumberFormatException.
        long primarySize = Long.parseLong(replaceSpecialCharacter(primary));
        if (!"double".equals(haInfo.getHaMode())) {
            if (primarySize < expectSize) {
                ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, errorCode);
            }
        }
        if (!"double".equals(haInfo.getHaMode())) {
            LOGGER.info("single fsm node, return");
            return;
        }
        long standbySize = Long.parseLong(replaceSpecialCharacter(standby));
        if (primarySize < expectSize && standbySize < expectSize) {
            ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostPrimary().getNodeMgrIp() + "," + this.haInfo.getHostStandby().getNodeMgrIp(), requestInfo, errorCode);
        } else if (primarySize < expectSize) {
            ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostPrimary().getNodeMgrIp(), requestInfo, errorCode);
        } else if (standbySize < expectSize) {
            ExceptionHandleUtil.throwErrorCode(this.haInfo.getHostStandby().getNodeMgrIp(), requestInfo, errorCode);
        } else {
            LOGGER.info("check success");
        }
    }

    /**
     * Strips every non-digit, so "52428800\n" becomes "52428800". An empty output yields "0",
     * which fails any positive threshold.
     */
    private String replaceSpecialCharacter(CommandResult rs) {
        if (StringUtils.isNULLStr(rs.getCommandResult())) {
            return "0";
        }
        return rs.getCommandResult().trim().replaceAll("[^\\d]", "");
    }
}
