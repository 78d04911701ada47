/*
 * Carries one scene specification row: model, base board, memory and supported scenes, each bound
 * to a JSON key through fastjson's @JSONField names. The class only stores and returns values, and
 * toString prints all four fields on one line.
 */
package com.huawei.dm.tools.bean.commonenum;

import com.alibaba.fastjson.annotation.JSONField;

public class SceneSpec {
    @JSONField(name = "model", format = "trim")
    private String model = "";

    @JSONField(name = "base_board", format = "trim")
    private String baseBoard = "";

    /**
     * Bound to a primitive int, so the field stays 0 until set.
     */
    @JSONField(name = "mem", format = "trim")
    private int mem;

    /**
     * Unlike model and baseBoard, this field has no initializer, so it stays null until set and
     * toString prints null.
     */
    @JSONField(name = "support_scenes", format = "trim")
    private String supportScenario;

    @Override
    public String toString() {
        return "SceneSpec{" + "model='" + model + '\'' + ", baseBoard='" + baseBoard + '\'' + ", mem=" + mem
            + ", supportScenario='" + supportScenario + "'}";
    }

    /**
     * setModel
     *
     * @param model String
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * setBaseBoard
     *
     * @param baseBoard String
     */
    public void setBaseBoard(String baseBoard) {
        this.baseBoard = baseBoard;
    }

    /**
     * setMem
     *
     * @param mem int
     */
    public void setMem(int mem) {
        this.mem = mem;
    }

    /**
     * setSupportScenario
     *
     * @param supportScenario String
     */
    public void setSupportScenario(String supportScenario) {
        this.supportScenario = supportScenario;
    }

    /**
     * getModel
     *
     * @return String
     */
    public String getModel() {
        return model;
    }

    /**
     * getBaseBoard
     *
     * @return String
     */
    public String getBaseBoard() {
        return baseBoard;
    }

    /**
     * getMem
     *
     * @return int
     */
    public int getMem() {
        return mem;
    }

    /**
     * getSupportScenario
     *
     * @return String
     */
    public String getSupportScenario() {
        return supportScenario;
    }
}
