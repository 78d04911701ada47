/*
 * Every 30 seconds, pulls newly raised and newly recovered alarms from the storage REST API for a
 * time window, turns each into a fufu request through an AlarmMapper chosen by alarm id, and sends
 * it with FufuRestService. A successfully sent alarm is stored through ConfigService as a record
 * linking the storage sequence to the alarm id fufu returns. That record stops the same alarm from
 * being sent twice and supplies the id that a later recovery message needs. The window end is
 * saved in ConfigService, and the shared fetchFailed flag decides whether that end moves forward.
 */
package com.huawei.rest.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.rest.model.AlarmRecode;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.FufuRestService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.alarm.AlarmMapper;
import com.huawei.rest.service.alarm.impl.DiskBrokenAlarmMapper;
import com.huawei.rest.service.alarm.impl.DiskHasBadSectorsAlarmMapper;
import com.huawei.rest.service.alarm.impl.DiskNotReadyAlarmMapper;
import com.huawei.rest.service.alarm.impl.NodeCpuUsageHighAlarmMapper;
import com.huawei.rest.service.alarm.impl.NodeDeviceBrokenAlarmMapper;
import com.huawei.rest.service.alarm.impl.NodeMemoryUsageHighAlarmMapper;
import com.huawei.rest.service.alarm.impl.NodeOfflineAlarmMapper;
import com.huawei.rest.service.alarm.impl.NodeThresholdAlarmMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class AlarmScheduleTask {
    private static final Logger log = LoggerFactory.getLogger(AlarmScheduleTask.class);

    @Autowired
    private StorageRestService storageRestService;
    @Autowired
    private FufuRestService fufuRestService;
    @Autowired
    private ConfigService configService;

    @Autowired
    private NodeCpuUsageHighAlarmMapper nodeCpuUsageHighAlarmMapper;
    @Autowired
    private NodeMemoryUsageHighAlarmMapper nodeMemoryUsageHighAlarmMapper;
    @Autowired
    private NodeThresholdAlarmMapper nodeThresholdAlarmMapper;
    @Autowired
    private DiskNotReadyAlarmMapper diskNotReadyAlarmMapper;
    @Autowired
    private DiskBrokenAlarmMapper diskBrokenAlarmMapper;
    @Autowired
    private DiskHasBadSectorsAlarmMapper diskHasBadSectorsAlarmMapper;
    @Autowired
    private NodeOfflineAlarmMapper nodeOfflineAlarmMapper;
    @Autowired
    private NodeDeviceBrokenAlarmMapper nodeDeviceBrokenAlarmMapper;

    /**
     * Maps a storage alarm id to the mapper that converts it; filled once in init and only read
     * afterwards, so any id not in the map is logged and never sent.
     */
    private final Map<String, AlarmMapper> alarmMapperMap = new HashMap<>();

    /**
     * Reset at the start of each scheduled run and set true by either fetch method when the
     * storage query returns a nonzero result code.
     */
    private boolean fetchFailed;

    @PostConstruct
    public void init(){
        log.info("begin init alarm mapper");
        alarmMapperMap.put("0x1E0090005", nodeCpuUsageHighAlarmMapper);
        alarmMapperMap.put("0x1E0090006", nodeMemoryUsageHighAlarmMapper);

        // One mapper instance can be registered under several ids and then handles each of them.
        alarmMapperMap.put("0xF00280134", nodeThresholdAlarmMapper);
        alarmMapperMap.put("0xF000A0137", nodeThresholdAlarmMapper);

        alarmMapperMap.put("0xF000A0134", diskNotReadyAlarmMapper);
        alarmMapperMap.put("0xF000A028C", diskNotReadyAlarmMapper);

        alarmMapperMap.put("0xF000A028D", diskBrokenAlarmMapper);
        alarmMapperMap.put("0xF000A012D", diskBrokenAlarmMapper);

        alarmMapperMap.put("0x100F000A011D", diskHasBadSectorsAlarmMapper);

        alarmMapperMap.put("0xFEA623411", nodeOfflineAlarmMapper);

        alarmMapperMap.put("0x1E0090004", nodeDeviceBrokenAlarmMapper);
        alarmMapperMap.put("0x1E0090003", nodeDeviceBrokenAlarmMapper);

        alarmMapperMap.forEach((key, value) -> log.info("alarm mapper {} -> {}", key, value.getClass()));
    }

    /**
     * Spring cron with a seconds field: fires at second 0 and second 30 of every minute.
     */
    @Scheduled(cron = "0/30 * * * * ?")
    public void alarmHandleTask() {
        SystemConfig systemConfig = configService.getSystemConfig();
        // Any value other than the string "1", including null, skips this run and leaves the saved
        // end time unchanged.
        if (!"1".equals(systemConfig.getAlarmOn())) {
            log.debug("alarm if off");
            return;
        }

        long lastQueryEndTime = configService.getAlarmQueryInfo().getLastQueryEndTime();
        long thisQueryEndTime = System.currentTimeMillis()/1000;
        // The window starts 30 seconds before the last saved end, so it overlaps the previous run,
        // and the record lookups drop repeats from that overlap. Example: a saved end of 1000 and
        // a current time of 1045 give the range 970 to 1045; a saved end below 30 clamps the start
        // to 0.
        String queryTimeRange = getTimeRange(Math.max(0, lastQueryEndTime - 30), thisQueryEndTime);

        fetchFailed = false;
        fetchAndSendAlarmInfo(queryTimeRange);

        fetchAndSendAlarmRecoverInfo(queryTimeRange);

        // The end time is saved only when no fetch failed and returned early, so a failed window
        // is queried again on the next run.
        if (!fetchFailed) {
            configService.updateLastQueryEndTime(thisQueryEndTime);
        }
    }

    /**
     * Queries active alarms (alarmStatus::1) whose startTime is in the encoded range, adds the
     * alarms currently active under one fixed alarm id, and sends each unrecorded alarm that its
     * mapper accepts.
     */
    public void fetchAndSendAlarmInfo(String queryTimeRange) {
        log.debug("fetch alarm info from storage.");
        String url = "/api/v2/common/alarms?filter=alarmStatus%3A%3A1%20and%20startTime%3A%3A" + queryTimeRange;
        JSONObject response = storageRestService.get(url);
        JSONObject result = response.getJSONObject("result");
        // A nonzero result code marks the run as failed and returns before anything is sent; the
        // recovery fetch still runs afterwards, but the window end is not saved.
        if (result.getIntValue("code") != 0) {
            log.error("get alarm info error, errorCode:{}", result.getIntValue("code"));
            fetchFailed = true;
            return;
        }

        JSONArray dataArr = response.getJSONArray("data");

        // This query has no time filter, so matching alarms come back on every run; the record
        // check below limits sending to the first time. A null or empty data array adds nothing.
        String nodeIsolateUrl = "/api/v2/common/alarms?filter=alarmStatus%3A%3A1%20and%20CMO_ALARM_ID%3A%3A68356813841";
        JSONObject nodeIsolateResponse = storageRestService.get(nodeIsolateUrl);
        JSONArray nodeIsolateData = nodeIsolateResponse.getJSONArray("data");
        if (nodeIsolateData != null && nodeIsolateData.size() > 0) {
            dataArr.addAll(nodeIsolateData);
        }

        String cloudId = configService.getSystemConfig().getCloudId();
        for (int i = 0; i < dataArr.size(); i++) {
            AlarmInfoQueryResponse alarmInfo = JSONObject.parseObject(dataArr.getString(i), AlarmInfoQueryResponse.class);
            log.info("got alarm {} {}", alarmInfo.getSequence(), alarmInfo.getAlarmId());
            // A record exists only after a successful send; an alarm whose send failed has no
            // record and is tried again if it shows up in a later window.
            AlarmRecode oldAlarmRecode = configService.getAlarmRecodeBySequence(alarmInfo.getSequence());
            if (oldAlarmRecode != null) {
                log.warn("alarm {} is already reported.", alarmInfo.getSequence());
                continue;
            }

            Optional<FufuAlarmInfoRequest> requestOptional = generateFufuAlarmInfo(alarmInfo, cloudId);

            if (requestOptional.isPresent()) {
                FufuAlarmInfoRequest fufuAlarmInfoRequest = requestOptional.get();
                log.info("send alarm to fufu sequence {} type {} body {}.", alarmInfo.getSequence(), fufuAlarmInfoRequest.getType(),
                        JSON.toJSONString(requestOptional.get(), SerializerFeature.PrettyFormat));
                JSONObject sendAlarmInfoResponse = fufuRestService.sendAlarmInfo(requestOptional.get());
                // Only a "200" code saves the record together with the alarm id fufu returned, and
                // generateFufuAlarmRecoverInfo later puts that id into the recovery request.
                if ("200".equals(sendAlarmInfoResponse.getString("code"))) {
                    AlarmRecode alarmRecode = new AlarmRecode();
                    alarmRecode.setStorageSequence(alarmInfo.getSequence());
                    alarmRecode.setFufuAlarmId(sendAlarmInfoResponse.getString("alarmid"));
                    log.debug("save this alarm recode to db.");
                    configService.saveAlarmRecode(alarmRecode);
                } else {
                    log.error("Failed to send alarm info to fufu, sequence is {}.", alarmInfo.getSequence());
                }
            }
        }
    }

    /**
     * Queries recovered alarms (alarmStatus::4) whose recoverTime is in the range and sends a
     * recovery for each one that has a stored record and is accepted by its mapper.
     */
    public void fetchAndSendAlarmRecoverInfo(String queryTimeRange) {
        log.debug("fetch alarm recover info from storage.");
        String url = "/api/v2/common/alarms?filter=alarmStatus%3A%3A4%20and%20recoverTime%3A%3A" + queryTimeRange;
        JSONObject response = storageRestService.get(url);
        JSONObject result = response.getJSONObject("result");
        if (result.getIntValue("code") != 0) {
            log.error("get alarm recover error, errorCode:{}", result.getIntValue("code"));
            fetchFailed = true;
            return;
        }
        log.debug("fetch alarm recover info from storage end.");
        JSONArray dataArr = response.getJSONArray("data");
        for (int i = 0; i < dataArr.size(); i++) {
            AlarmInfoQueryResponse alarmInfo = JSONObject.parseObject(dataArr.getString(i), AlarmInfoQueryResponse.class);
            // A recovery whose record was already deleted, for example one seen again in the
            // 30-second overlap, yields an empty request and is skipped.
            Optional<FufuAlarmRecoverInfoRequest> requestOptional = generateFufuAlarmRecoverInfo(alarmInfo);
            if (requestOptional.isPresent()) {
                log.info("send alarm recover info to fufu. sequence is {} body {}.",
                        alarmInfo.getSequence(), JSON.toJSONString(requestOptional.get(), SerializerFeature.PrettyFormat));
                JSONObject sendAlarmInfoResponse = fufuRestService.sendAlarmRecoverInfo(requestOptional.get());
                if ("200".equals(sendAlarmInfoResponse.getString("code"))) {
                    log.debug("delete this alarm recode. {} {}", alarmInfo.getAlarmId(), alarmInfo.getSequence());
                    configService.deleteAlarmRecode(alarmInfo.getSequence());
                } else {
                    log.error("Failed to send alarm recover info to fufu, sequence is {}.", alarmInfo.getSequence());
                }
                // The record is deleted only after a successful send, so a failed recovery can be
                // retried while it stays in a fetched window.
            }
        }
    }

    /**
     * The cloud id and creation time are set first, then the mapper registered for the alarm id
     * fills in the rest. The type is set only when doMap returns true; otherwise the result is
     * empty.
     */
    private Optional<FufuAlarmInfoRequest> generateFufuAlarmInfo(AlarmInfoQueryResponse alarmInfo, String cloudId) {
        FufuAlarmInfoRequest request = new FufuAlarmInfoRequest();
        request.setCloudID(cloudId);
        request.setTime(timeStamp2Date(alarmInfo.getCreateTime()));

        if (alarmMapperMap.containsKey(alarmInfo.getAlarmId())) {
            AlarmMapper alarmMapper = alarmMapperMap.get(alarmInfo.getAlarmId());
            if (alarmMapper.doMap(alarmInfo, request)) {
                request.setType(alarmMapper.getType());
                return Optional.of(request);
            } else {
                log.info("alarm {} mapper failed {}", alarmInfo.getAlarmId(), alarmMapper.getClass());
            }
        } else {
            log.info("alarm {} not mapper", alarmInfo.getAlarmId());
        }
        return Optional.empty();
    }

    /**
     * Returns empty if no record exists for the sequence, if no mapper is registered for the alarm
     * id, or if doMapRecover returns false. Otherwise the request carries the stored fufu alarm id
     * and the clear time.
     */
    private Optional<FufuAlarmRecoverInfoRequest> generateFufuAlarmRecoverInfo(AlarmInfoQueryResponse alarmInfo) {
        AlarmRecode alarmRecode = configService.getAlarmRecodeBySequence(alarmInfo.getSequence());
        if (alarmRecode == null) {
            log.info("unrecorded alarm info. sequence is {}.", alarmInfo.getSequence());
            return Optional.empty();
        }

        FufuAlarmRecoverInfoRequest request = new FufuAlarmRecoverInfoRequest();
        request.setAlarmid(alarmRecode.getFufuAlarmId());
        request.setTime(timeStamp2Date(alarmInfo.getClearTime()));

        if (alarmMapperMap.containsKey(alarmInfo.getAlarmId())) {
            AlarmMapper alarmMapper = alarmMapperMap.get(alarmInfo.getAlarmId());
            if (alarmMapper.doMapRecover(alarmInfo, request)) {
                return Optional.of(request);
            }
        }
        return Optional.empty();
    }

    /**
     * Converts a timestamp in seconds to milliseconds by appending three zeros as text (5 becomes
     * 5000), then formats it in the JVM default time zone. A new SimpleDateFormat is created on
     * each call because that class is not thread-safe.
     */
    private String timeStamp2Date(long timeStamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(Long.parseLong(timeStamp + "000")));
    }

    /**
     * %5B, %2C and %5D are the URL-encoded '[', ',' and ']', so 970 and 1045 give
     * %5B970%2C1045%5D.
     */
    private String getTimeRange(long lastQueryEndTime, long thisQueryEndTime) {
        return "%5B" + lastQueryEndTime + "%2C" + thisQueryEndTime + "%5D";
    }
}
