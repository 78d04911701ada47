/*
 * Carries four path strings as a plain bean with getters and setters. Nothing is validated or
 * derived, so callers get back exactly what was set.
 */
package com.huawei.dm.tools.rest.bo;

public class FilePathBo {
    private String filePath;

    private String obsFilePath;

    private String dataPilotPath;

    private String hotPatchFilePath;

    /**
     * Leaves every path null until a setter is called. The four-argument constructor fills them in
     * the order filePath, obsFilePath, dataPilotPath, hotPatchFilePath.
     */
    public FilePathBo() {
    }

    public FilePathBo(String filePath, String obsFilePath, String dataPilotPath, String hotPatchFilePath) {
        this.filePath = filePath;
        this.obsFilePath = obsFilePath;
        this.dataPilotPath = dataPilotPath;
        this.hotPatchFilePath = hotPatchFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getObsFilePath() {
        return obsFilePath;
    }

    public void setObsFilePath(String obsFilePath) {
        this.obsFilePath = obsFilePath;
    }

    public String getDataPilotPath() {
        return dataPilotPath;
    }

    public void setDataPilotPath(String dataPilotPath) {
        this.dataPilotPath = dataPilotPath;
    }

    public String getHotPatchFilePath() {
        return hotPatchFilePath;
    }

    public void setHotPatchFilePath(String hotPatchFilePath) {
        this.hotPatchFilePath = hotPatchFilePath;
    }
}
