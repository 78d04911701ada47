package com.huawei.rest.service.slottype;

import com.huawei.rest.model.constant.Constant;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The 9950 has a mapper of its own: its nodes are always of that slot type.
 */
@Component
public class OceanStorPacific9950Mapper implements SlotTypeMapper {

    @Override
    public String doMap(List<String> slotNumberList) {
        // The list is never read, so an empty or null list still gives 9950.
        return Constant.SlotType.OCEANSTOR_PACIFIC_9950;
    }
}
