/*
 * Holds a disk query reply for one data unit: the cloud and data unit ids, a slot type, a disk
 * count kept as text and the disk entries as a fastjson JSONObject, next to the inherited code and
 * message. Jackson leaves out null properties when it writes the object. Lombok's @ToString lists
 * only the five fields declared here, because by default it does not call the superclass's
 * toString.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.huawei.rest.model.CommonResponse;

import lombok.ToString;

/*
{
    "code": "string",
    "message": "string",
    "cloudid": "string",
    "dataunitid": "string",
    "disks": [
        {
            "availablecapacity": "string",
            "bondandroute": "string",
            "buffersize": "string",
            "diskid": "string",
            "disklocation": "string",
            "modelname": "string",
            "status": "string",
            "totalcapacity": "string"
        },
    ],
    "disktotalnum": "string",
    "slottype": "string"
}
*/

@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class DiskQueryResponse extends CommonResponse {
    
    public JSONObject getDisks() {
        return disks;
    }

    public String getDataunitid() {
        return dataunitid;
    }

    public String getCloudid() {
        return cloudid;
    }

    public String getSlottype() {
        return slottype;
    }

    public String getDisktotalnum() {
        return disktotalnum;
    }

    public void setDisks(JSONObject disks) {
        this.disks = disks;
    }

    public void setDataunitid(String dataunitid) {
        this.dataunitid = dataunitid;
    }

    public void setCloudid(String cloudid) {
        this.cloudid = cloudid;
    }

    public void setSlottype(String slottype) {
        this.slottype = slottype;
    }

    public void setDisktotalnum(String disktotalnum) {
        this.disktotalnum = disktotalnum;
    }

    /**
     * The fields sit after the accessors. disktotalnum is text, as are the capacities in the
     * sample above, so any arithmetic needs a parse first, for example "512" to 512.
     */
    private JSONObject disks;

    private String dataunitid;

    private String cloudid;

    private String slottype;

    private String disktotalnum;

}
