package com.huawei.rest.service.slottype;

import com.huawei.rest.model.constant.Constant;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The 9920 and the 9520 share this mapper; the 9520 has 24 disk slots, so a disk beyond its last slot
 * makes the node a 9920.
 */
@Component
public class OceanStorPacific9920And9520Mapper implements SlotTypeMapper {
    private static final int SLOTS_9520 = 24;

    @Override
    public String doMap(List<String> slotNumberList) {
        // Slots count from 0, so slot 24 is the twenty-fifth. A disk at 24 or above gives 9920,
        // and an empty list gives 9520.
        return SlotTypeMapper.maxSlot(slotNumberList) >= SLOTS_9520
            ? Constant.SlotType.OCEANSTOR_PACIFIC_9920 : Constant.SlotType.OCEANSTOR_PACIFIC_9520;
    }
}
