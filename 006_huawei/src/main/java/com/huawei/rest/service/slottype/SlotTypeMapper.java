package com.huawei.rest.service.slottype;

import java.util.List;

/**
 * Works out a node's slot type (one of Constant.SlotType) from the disk slot numbers in use, for
 * the hardware models that DiskQueryServiceImpl registers it under.
 */
public interface SlotTypeMapper {

    String doMap(List<String> slotNumberList);

    /**
     * The highest slot number in the list (slots count from 0), -1 when there is none.
     */
    static int maxSlot(List<String> slotNumberList) {
        int max = -1;
        // The list itself must not be null. Null entries are skipped, but a non-numeric entry
        // throws NumberFormatException for the whole list.
        for (String slot : slotNumberList) {
            if (slot != null) {
                max = Math.max(max, Integer.parseInt(slot.trim()));
            }
        }
        return max;
    }
}
