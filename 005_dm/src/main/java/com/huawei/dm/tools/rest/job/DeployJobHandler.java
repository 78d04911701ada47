/*
 * Runs one step of a deployment as a link in a chain of handlers, with each step's progress kept
 * in an in-memory status record keyed by float IP, cluster name and phase. doHandler runs this
 * step only while the record's total status is RUNNING and this step's detail is RUNNING or has no
 * status. It stamps a start time, calls the subclass handler(), marks the step SUCCESS, moves the
 * next step from WAITING to RUNNING, and then passes control to the next handler. On failure,
 * dealException marks the step FAILED, deletes the device sessions and clears the shared session
 * map. floatIp, clusterName, phase and step must be set before doHandler, and doInit must run
 * before code that reads fusionStorage or deployMode.
 */
package com.huawei.dm.tools.rest.job;

import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployMode;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.service.DeployStatusService;
import com.huawei.dm.tools.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DeployJobHandler implements DealJobException{

    /**
     * Next link in the chain; null makes this the last step, and its step name is what
     * updateNextStepStatus moves to RUNNING.
     */
    protected DeployJobHandler handler;

    protected FusionStorage fusionStorage;

    protected DeployMode deployMode;

    protected String floatIp;

    protected String clusterName;

    /**
     * phase picks the status record, and step picks the detail within it that this handler reads
     * and writes.
     */
    protected String phase;

    protected String step;

    private static final Logger logger = LogManager.getLogger(DeployJobHandler.class);

    public DeployJobHandler() {
    }

    public DeployJobHandler(String floatIp, String clusterName) {
        this.floatIp = floatIp;
        this.clusterName = clusterName;
    }

    /**
     * <p>Executes the work of this step</p>
     *
     */
    abstract void handler();

    /**
     * Control passes to the next handler whenever the total status is still RUNNING, even if this
     * step was skipped. For example, a step whose detail is already SUCCESS does nothing, and the
     * following step still runs; recursion depth equals the chain length.
     */
    public void doHandler(){
        if (isRunningStatus()){
            setPrepareInfo();
            handler();
            // The check is repeated because handler() may have failed the step through
            // dealException, and SUCCESS must not overwrite that.
            if (isRunningStatus()) {
                updateSuccessStatus();
            }
            updateNextStepStatus();
        }
        // Uses only the total status, so a FAILED total stops the chain here.
        if (handler != null && !isNotRunningStatus()){
            logger.info("next handler{}",handler.getClass().getName());
            handler.doHandler();
        }
    }

    private void setPrepareInfo() {
        Detail preparDetail = new Detail();
        preparDetail.setStep(step);
        preparDetail.setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        preparDetail.setEndTime("");
        updateStatus(preparDetail);
    }

    /**
     * Only the first template is searched. The cluster entry must match both the float IP and the
     * cluster name, and the deploy mode must be named by the same combined key from
     * Utils.contactFileName; if either is missing, a CustomException is thrown and neither later
     * field is set.
     */
    public void doInit() throws CustomException {
        String name = Utils.contactFileName(floatIp, clusterName);
        Optional<FusionStorage> optionalFusionStorage = ApplicationContext.getTemplate().get(0).getFusionStorage().stream().filter(fs -> fs.getFloatIp().equals(floatIp) && fs.getClusterName().equals(clusterName)).findFirst();
        if (optionalFusionStorage.isPresent()){
            this.fusionStorage = optionalFusionStorage.get();
        }else{
            logger.error("fusionstorage is null");
            throw new CustomException(48322177L);
        }
        Optional<DeployMode> optionalDeployMode = ApplicationContext.getDeployMode().stream().filter(dm->dm.getName().equals(name)).findFirst();
        if (optionalDeployMode.isPresent()){
            this.deployMode = optionalDeployMode.get();
        }else{
            logger.error("deploy mode is null");
            throw new CustomException(48322192L);
        }
    }

    /**
     * Runs after every executed step, but acts only when a next handler exists and the total
     * status is RUNNING.
     */
    protected void updateNextStepStatus(){
        if (handler != null){
            DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
            if (deployStatus != null && deployStatus.getTotalStatus().equals(DeployStatusEnum.RUNNING.getValue())){
                // Only a next step in WAITING is promoted; a next step already RUNNING, SUCCESS or
                // FAILED is left unchanged.
                if (deployStatus.getDetails().stream().filter(detail -> detail.getStep().equals(handler.step)).anyMatch(detail->detail.getStatus().equals(DeployStatusEnum.WAITING.getValue()))){
                    Detail nextStepDetail = new Detail();
                    nextStepDetail.setStep(handler.step);
                    nextStepDetail.setStatus(DeployStatusEnum.RUNNING.getValue());
                    updateStatus(nextStepDetail);
                }
            }
        }
    }

    /**
     * Checks only the total status, unlike isRunningStatus, which also checks this step's own
     * detail.
     */
    private boolean isNotRunningStatus() {
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        return deployStatus == null || !DeployStatusEnum.RUNNING.getValue().equals(deployStatus.getTotalStatus());
    }

    protected boolean isRunningStatus(){
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        if(deployStatus != null && DeployStatusEnum.RUNNING.getValue().equals(deployStatus.getTotalStatus())){
            // Returns false when no detail carries this step's name; a detail with a null status
            // counts as runnable.
            return deployStatus.getDetails().stream().filter(detail->detail.getStep().equals(step)).anyMatch(detail->detail.getStatus() == null || DeployStatusEnum.RUNNING.getValue().equals(detail.getStatus()));
        }
        return false;
    }

    @Override
    public void dealJobException(Exception e) {
        logger.error("DeployJobHandler error: ", e);
        dealException();
        deleteTokenInfo();
        ApplicationContext.getDeploySession().clear();
    }

    /**
     * Does nothing once the total status has left RUNNING, so a failure recorded earlier is not
     * overwritten.
     */
    protected void dealException() {
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        if (deployStatus != null && DeployStatusEnum.RUNNING.getValue().equals(deployStatus.getTotalStatus())){
            Detail detail = new Detail();
            detail.setStatus(DeployStatusEnum.FAILED.getValue());
            detail.setStep(step);
            DeployStatusService.updateStatus(floatIp, clusterName, phase, detail);
        }
    }

    /**
     * The error code, reason, suggestion and end time are written first. The no-argument form then
     * writes a plain FAILED detail for the step if the total status is still RUNNING, and the same
     * session cleanup follows.
     */
    public void dealException(long errorCode, String reason, String suggestion) {
        logger.error("reason:[{}] suggestion:[{}]", reason, suggestion);
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        if (deployStatus != null && DeployStatusEnum.RUNNING.getValue().equals(deployStatus.getTotalStatus())){
            Detail detail = new Detail();
            detail.setStatus(DeployStatusEnum.FAILED.getValue());
            detail.setStep(step);
            detail.setErrorCode(errorCode);
            detail.setFailureReason(reason);
            detail.setSuggestion(suggestion);
            detail.setEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            DeployStatusService.updateStatus(floatIp, clusterName, phase, detail);
        }
        dealException();
        deleteTokenInfo();
        ApplicationContext.getDeploySession().clear();
    }

    /**
     * Deletes every session in the shared map against this handler's float IP, not only this
     * cluster's session. Any exception is logged and ends the loop, so the remaining sessions are
     * not deleted.
     */
    private void deleteTokenInfo(){
        if (this.floatIp == null) {
            logger.warn("float ip is null, no need delete token");
            return;
        }
        try {
            for (Map.Entry<String, DeploySession> entry :  ApplicationContext.getDeploySession().entrySet()) {
                logger.info("start delete token for {} : {}",floatIp,entry.getKey());
                RestfulRespBuilder res = RestConnect.getInstance().delete(floatIp, "/api/v2/aa/sessions?is_timeout=false", entry.getValue());
                logger.info("delete result is {}", res.getResult());
            }
        } catch (Exception ex){
            logger.warn("unknown exception when delete token: ", ex);
        }
    }

    @Override
    public void updateStatus(Detail detail) {
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        if (deployStatus != null){
            DeployStatusService.updateStatus(floatIp, clusterName, phase, detail);
        }
    }

    /**
     * Subclasses report partial progress this way; updateSuccessStatus later sets the step to 100.
     */
    public void updateStepPercent(int perss){
        Detail detail = new Detail();
        detail.setStatus(DeployStatusEnum.RUNNING.getValue());
        detail.setStep(step);
        detail.setStepPercent(perss);
        updateStatus(detail);
    }

    private void updateSuccessStatus(){
        Detail detail = new Detail();
        detail.setStatus(DeployStatusEnum.SUCCESS.getValue());
        detail.setStep(step);
        detail.setStepPercent(100);
        detail.setEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        updateStatus(detail);
    }

    /**
     * InterruptedException is logged and the method returns, so callers carry on as if the full
     * wait had passed.
     */
    protected void sleep(int time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.error("doCheckProcess InterruptedException");
        }
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public DeployJobHandler getHandler() {
        return handler;
    }

    public void setHandler(DeployJobHandler handler) {
        this.handler = handler;
    }

    public String getFloatIp() {
        return floatIp;
    }

    public void setFloatIp(String floatIp) {
        this.floatIp = floatIp;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }
}
