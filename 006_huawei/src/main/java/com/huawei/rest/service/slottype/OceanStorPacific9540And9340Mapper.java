package com.huawei.rest.service.slottype;

import com.huawei.rest.model.constant.Constant;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The 9540 and the 9340 share this mapper; the 9340 has 12 disk slots, so a disk beyond its last slot
 * makes the node a 9540.
 */
@Component
public class OceanStorPacific9540And9340Mapper implements SlotTypeMapper {
    private static final int SLOTS_9340 = 12;

    @Override
    public String doMap(List<String> slotNumberList) {
        // Slots count from 0, so slot 12 is the thirteenth. A disk at 12 or above gives 9540, and
        // an empty list gives 9340.
        return SlotTypeMapper.maxSlot(slotNumberList) >= SLOTS_9340
            ? Constant.SlotType.OCEANSTOR_PACIFIC_9540 : Constant.SlotType.OCEANSTOR_PACIFIC_9340;
    }
}
