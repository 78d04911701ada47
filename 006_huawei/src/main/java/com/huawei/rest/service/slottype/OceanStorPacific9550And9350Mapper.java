package com.huawei.rest.service.slottype;

import com.huawei.rest.model.constant.Constant;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The 9550 and the 9350 share this mapper; the 9350 has 12 disk slots, so a disk beyond its last slot
 * makes the node a 9550.
 */
@Component
public class OceanStorPacific9550And9350Mapper implements SlotTypeMapper {
    private static final int SLOTS_9350 = 12;

    @Override
    public String doMap(List<String> slotNumberList) {
        // Slots count from 0, so slot 12 is the thirteenth. A disk at 12 or above gives 9550, and
        // an empty list gives 9350.
        return SlotTypeMapper.maxSlot(slotNumberList) >= SLOTS_9350
            ? Constant.SlotType.OCEANSTOR_PACIFIC_9550 : Constant.SlotType.OCEANSTOR_PACIFIC_9350;
    }
}
