package com.huawei.rest.service.slottype;

import com.huawei.rest.model.constant.Constant;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The 9546 and the 9346 share this mapper; the 9346 has 12 disk slots, so a disk beyond its last slot
 * makes the node a 9546.
 */
@Component
public class OceanStorPacific9546And9346Mapper implements SlotTypeMapper {
    private static final int SLOTS_9346 = 12;

    @Override
    public String doMap(List<String> slotNumberList) {
        // Slots count from 0, so slot 12 is the thirteenth. A disk at 12 or above gives 9546, and
        // an empty list gives 9346.
        return SlotTypeMapper.maxSlot(slotNumberList) >= SLOTS_9346
            ? Constant.SlotType.OCEANSTOR_PACIFIC_9546 : Constant.SlotType.OCEANSTOR_PACIFIC_9346;
    }
}
