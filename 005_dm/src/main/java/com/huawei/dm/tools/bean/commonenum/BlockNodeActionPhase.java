package com.huawei.dm.tools.bean.commonenum;

/**
 * The "action_phase" that the cluster's deploy manager reports for each node it installs: the node
 * agent installed or failed, then the node registered with the management service (first its
 * storage agent, then its other services).
 */
public enum BlockNodeActionPhase {
    /**
     * The numbers are the action_phase values the deploy manager sends. They follow the node's
     * progress.
     */
    CLOUDA_DEPLOY_SUCCESS(1),
    CLOUDA_DEPLOY_FAILED(2),
    NOTIFY_NMS_FSA_SUCCESS(3),
    NOTIFY_NMS_OTHER_SUCCESS(4);

    /**
     * Integer: compare with equals, and note that a node's reported phase may be null.
     */
    private Integer value;

    BlockNodeActionPhase(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
