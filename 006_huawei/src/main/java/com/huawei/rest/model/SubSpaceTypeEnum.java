/*
 * Enumerates sub-space types, each bound to a fixed integer; the values skip 4, so CIFS maps to 5.
 */
package com.huawei.rest.model;

public enum SubSpaceTypeEnum {

    HTTP(1),
    MOUNT(2),
    S3(3),
    CIFS(5);


    private Integer value;

    public Integer getValue() {
        return value;
    }

    SubSpaceTypeEnum(Integer value){
        this.value = value;
    }


}
