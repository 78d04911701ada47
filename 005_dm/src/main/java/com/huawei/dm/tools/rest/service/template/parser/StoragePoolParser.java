/*
 * Reads a storage-pool template workbook and fills a FusionStorage with virtual storage pools and,
 * under each one, its disk pools. The virtual pool sheet must be loaded before the disk pool
 * sheet, because each disk pool row is attached to its parent virtual pool by looking up the
 * parent name in the map filled by the first pass. Each disk pool row also collects the cluster
 * nodes' ServerList entries whose pool name equals "<parent>_<disk pool>" and writes the row's
 * disk counts and slot ranges onto them. Cells that are not plain digit strings are logged and
 * left unset, or replaced by an int bound.
 */
package com.huawei.dm.tools.rest.service.template.parser;

import com.huawei.dm.tools.bean.commonenum.DiskEnum;
import com.huawei.dm.tools.bean.commonenum.EncryptionType;
import com.huawei.dm.tools.bean.commonenum.PoolTier;
import com.huawei.dm.tools.bean.commonenum.RedundancyEnum;
import com.huawei.dm.tools.bean.commonenum.SecurityEnum;
import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.bean.commonenum.StoragePoolServiceEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.SheetInfo;
import com.huawei.dm.tools.bean.fsm.PoolPara;
import com.huawei.dm.tools.bean.fsm.ServerList;
import com.huawei.dm.tools.bean.fsm.StoragePool;
import com.huawei.dm.tools.bean.fsm.VirtualStoragePool;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds no per-parse state, so the one shared instance can be reused for any number of workbooks
 * and FusionStorage targets.
 */
public class StoragePoolParser {
    private static final Logger logger = LogManager.getLogger(StoragePoolParser.class);
    private static StoragePoolParser instance;

    private StoragePoolParser() {
    }

    /**
     * Synchronized so that concurrent first calls cannot each create their own instance.
     */
    public static synchronized StoragePoolParser getInstance() {
        if (instance == null) {
            instance = new StoragePoolParser();
        }
        return instance;
    }

    /**
     * The order matters: loadDiskPoolInfo needs the virtual pool map that
     * loadVirtualStoragePoolInfo fills, otherwise every disk pool is left unattached or rejected.
     */
    public void parseParentStoragePool(String excelSrc, FusionStorage fusionStorage) {
        XSSFWorkbook xssfWorkbook = TemplateUtils.readXssWorkBook(excelSrc);
        loadVirtualStoragePoolInfo(fusionStorage, xssfWorkbook);
        loadDiskPoolInfo(fusionStorage, xssfWorkbook);
    }

    private void loadVirtualStoragePoolInfo(FusionStorage fusionStorage, XSSFWorkbook xssfWorkbook) {
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.STORGAE_POOL_CONFIG_INFO.getValue());
        Map<String, Integer> num = sheetInfo.getNum();
        logger.info("loadVirtualStoragePoolInfo num: {}", num);
        TemplateUtils.checkLegal(num);
        // Only the rows strictly between the "start" and "end" markers are read; for example
        // start=3 and end=7 visits rows 4, 5 and 6.
        for (int i = num.get("start") + 1; i < num.get("end"); i++) {
            Row row = sheetInfo.getSheet().getRow(i);
            // A missing row in this sheet is skipped, as in the disk pool sheet.
            if (row == null) {
                logger.warn("{} th row is null, continue", i);
                continue;
            }
            VirtualStoragePool storagePool = new VirtualStoragePool();
            StoragePoolParser.this.setPoolInfo(storagePool, row);
            logger.info("fusionstorage is {}, storage pool name is {}, StoragePool info is {}", fusionStorage, storagePool.getStoragePoolName(), storagePool);
            fusionStorage.addVirtualStoragePoolMap(storagePool.getStoragePoolName(), storagePool);
        }
    }

    /**
     * Column layout: 0 pool name, 1 service type, 2 security level, 3 encryption type, 4
     * redundancy policy; columns 5 to 7 are handled by the chained setters.
     */
    private void setPoolInfo(VirtualStoragePool storagePool, Row row) {
        storagePool.setStoragePoolName(TemplateUtils.getCellValue(row.getCell(0)));
        storagePool.setServiceType(StoragePoolServiceEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(1))));
        storagePool.setSecurityLevel(SecurityEnum.getLevel(TemplateUtils.getCellValue(row.getCell(2))));
        storagePool.setEncryptType(EncryptionType.getValueByName(TemplateUtils.getCellValue(row.getCell(3))));
        storagePool.setRedundancyPolicy(RedundancyEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(4))));
        StoragePoolParser.this.setResourcePolicies(storagePool, row);
    }

    private void setResourcePolicies(VirtualStoragePool storagePool, Row row) {
        // StringUtils.isNumeric rejects empty text, signs and decimal points, so "-1" or "3.0"
        // leave the replica count unset. A digit string too large for an int still passes and then
        // makes parseInt throw NumberFormatException.
        if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(5)))) {
            storagePool.setReplicaNum(Integer.parseInt(TemplateUtils.getCellValue(row.getCell(5))));
        } else {
            logger.warn("not number ReplicaNum");
        }
        if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(6)))) {
            storagePool.setNumDataUnits(Integer.parseInt(TemplateUtils.getCellValue(row.getCell(6))));
        } else {
            logger.warn("not number NumDataUnits");
        }
        StoragePoolParser.this.setParityFragment(storagePool, row);
    }

    private void setParityFragment(VirtualStoragePool storagePool, Row row) {
        String parityUnit;
        String numFaultToleranceStr;
        // Column 7 holds "parity:faultTolerance". For example, "2:1" gives parity 2 and tolerance
        // 1, while a plain "2" is used for both values.
        String parityUnitParam = TemplateUtils.getCellValue(row.getCell(7));
        if (parityUnitParam.contains(":")) {
            // Only the first colon splits the text, so "2:1:1" yields a tolerance of "1:1", which
            // is then logged and left unset.
            parityUnit = StringUtils.substringBefore(parityUnitParam, ":");
            numFaultToleranceStr = StringUtils.substringAfter(parityUnitParam, ":");
        } else {
            parityUnit = numFaultToleranceStr = parityUnitParam;
        }
        if (StringUtils.isNumeric(parityUnit)) {
            storagePool.setNumParityUnits(Integer.parseInt(parityUnit));
        } else {
            logger.warn("not number NumParityUnits [{}]", parityUnit);
        }
        StoragePoolParser.this.setNumFaultToleranceStr(storagePool, numFaultToleranceStr);
    }

    private void setNumFaultToleranceStr(VirtualStoragePool storagePool, String numFaultToleranceStr) {
        if (StringUtils.isNumeric(numFaultToleranceStr)) {
            storagePool.setNumFaultTolerance(Integer.parseInt(numFaultToleranceStr));
        } else {
            logger.warn("NumFaultTolerance [{}] is not a number", numFaultToleranceStr);
        }
    }

    private void loadDiskPoolInfo(FusionStorage fusionStorage, XSSFWorkbook xssfWorkbook) {
        logger.info("start load disk pool info");
        SheetInfo sheetInfo = TemplateUtils.getSheetInfo(xssfWorkbook, SheetEnum.DISK_POOL_CONFIG_INFO.getValue());
        Map<String, Integer> num = sheetInfo.getNum();
        logger.info("loadDiskPoolInfo num: {}", num);
        TemplateUtils.checkLegal(num);
        // Each row is handled independently by parseDiskPoolInfo. A CustomException from one row
        // stops the rest of the sheet from being loaded.
        for (int i = num.get("start") + 1; i < num.get("end"); i++) {
            StoragePoolParser.this.parseDiskPoolInfo(fusionStorage, sheetInfo.getSheet(), i);
        }
    }

    private void parseDiskPoolInfo(FusionStorage fusionStorage, Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        if (row == null) {
            logger.warn("{} th row is null, continue", index);
            return;
        }
        StoragePool diskPool = new StoragePool();
        StoragePoolParser.this.setBaseDiskPoolInfo(row, diskPool);
        List<ServerList> serverLists = new ArrayList<>();
        // Scans every cluster node on every row. A node is picked only when its pool name equals
        // the parent and disk pool names joined by an underscore, e.g. parent "pool1" and disk
        // pool "dp0" match "pool1_dp0".
        for (BlockNodeInfo blockNodeInfo : fusionStorage.getClusterStorageNodeInfo().values()) {
            ServerList serverList = blockNodeInfo.getServerPoolInfo();
            if (serverList == null) {
                // Nodes without pool info are only logged and never join any disk pool.
                logger.error("Some node absent storage pool info, may be not storage node, {}", blockNodeInfo.getManagementInternalIp());
            } else {
                String distinctPoolName = diskPool.getParentPoolName() + "_" + diskPool.getPoolPara().getPoolName();
                if (distinctPoolName.equals(serverList.getPoolName())) {
                    serverLists.add(serverList);
                }
            }
        }
        // The server list must be matched before this call, since both the disk counts and the
        // slot ranges are written onto the matched entries.
        StoragePoolParser.this.parseMediaInfo(row, diskPool, serverLists);
        StoragePoolParser.this.setDiskPoolInfoIntoMem(fusionStorage, diskPool, serverLists);
    }

    private void setDiskPoolInfoIntoMem(FusionStorage fusionStorage, StoragePool diskPool, List<ServerList> serverLists) {
        // The server list is stored on the disk pool even when the pool is then not attached to
        // any parent.
        diskPool.setServerList(serverLists);
        // With no virtual pools loaded, every disk pool is dropped after an info log instead of
        // failing.
        if (fusionStorage.getVirtualStoragePoolMap().isEmpty()) {
            logger.info("storage pool info is empty, do not set {} into memory", diskPool);
            return;
        }
        // A non-empty map that lacks the named parent is treated as a template error, and the
        // whole parse is aborted with this error code.
        if (!fusionStorage.getVirtualStoragePoolMap().containsKey(diskPool.getParentPoolName())) {
            logger.error("cannot find disk pool info from fusionStorage, storage pool map {}, diskPool parent name: {}", fusionStorage.getVirtualStoragePoolMap(), diskPool.getParentPoolName());
            throw new CustomException(48322127L);
        }
        fusionStorage.getVirtualStoragePoolMap().get(diskPool.getParentPoolName()).addDiskPoolMap(diskPool.getPoolPara().getPoolName(), diskPool);
    }

    private void setBaseDiskPoolInfo(Row row, StoragePool diskPool) {
        diskPool.setParentPoolName(TemplateUtils.getCellValue(row.getCell(1)));
        // The anonymous PoolPara subclass fills itself in its instance initializer. Columns 0, 2,
        // 8, 7 and 6 give the name, storage media, cache media, max OSD and tier; the enum lookup
        // columns are trimmed first.
        diskPool.setPoolPara(new PoolPara() {
            {
                this.setPoolName(TemplateUtils.getCellValue(row.getCell(0)));
                this.setStorageMediaType(DiskEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(2)).trim()));
                this.setCacheMediaType(DiskEnum.getValueByName(TemplateUtils.getCellValue(row.getCell(8)).trim()));
                if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(7)))) {
                    this.setMaxOsd(Integer.parseInt(TemplateUtils.getCellValue(row.getCell(7))));
                } else {
                    logger.warn("not number MaxOsd");
                }
                this.setTierOfDiskPool(PoolTier.getValueByName(TemplateUtils.getCellValue(row.getCell(6)).trim()));
            }
        });
    }

    private void parseMediaInfo(Row row, StoragePool diskPool, List<ServerList> serverLists) {
        // A missing or non-numeric count in column 5 or 11 leaves Integer.MAX_VALUE, which is then
        // written to every matched server.
        int diskNum = Integer.MAX_VALUE;
        int cacheDiskNum = Integer.MAX_VALUE;
        if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(5)))) {
            diskNum = Integer.parseInt(TemplateUtils.getCellValue(row.getCell(5)));
        }
        if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(11)))) {
            cacheDiskNum = Integer.parseInt(TemplateUtils.getCellValue(row.getCell(11)));
        }
        // Effectively final copies are needed because the lambda below cannot capture the
        // reassigned locals.
        int finalDiskNum = diskNum;
        int finalCacheDiskNum = cacheDiskNum;
        serverLists.forEach(serverList -> {
            serverList.setDiskNum(finalDiskNum);
            serverList.setCacheDiskNum(finalCacheDiskNum);
        });
        StoragePoolParser.this.setDiskSlotInfo(row, diskPool, serverLists);
    }

    private void setDiskSlotInfo(Row row, StoragePool diskPool, List<ServerList> serverLists) {
        // Unset bounds span the whole int range, so a missing start or end slot means the range
        // has no limit on that side.
        int mainStorageStartSlot = Integer.MIN_VALUE;
        int mainStorageEndSlot = Integer.MAX_VALUE;
        int cacheStorageStartSlot = Integer.MIN_VALUE;
        int cacheStorageEndSlot = Integer.MAX_VALUE;
        // NVMe SSD cards have no slot range, keep the defaults for them
        if (!DiskEnum.SSD_CARD_NVME.getValue().equalsIgnoreCase(diskPool.getPoolPara().getStorageMediaType())) {
            mainStorageStartSlot = StoragePoolParser.this.getSlot(row, 3, Integer.MIN_VALUE);
            mainStorageEndSlot = StoragePoolParser.this.getSlot(row, 4, Integer.MAX_VALUE);
            cacheStorageStartSlot = StoragePoolParser.this.getSlot(row, 9, Integer.MIN_VALUE);
            cacheStorageEndSlot = StoragePoolParser.this.getSlot(row, 10, Integer.MAX_VALUE);
        }
        for (ServerList serverList : serverLists) {
            serverList.setStartSlot(mainStorageStartSlot);
            serverList.setEndSlot(mainStorageEndSlot);
            serverList.setStartCacheSlot(cacheStorageStartSlot);
            serverList.setEndCacheSlot(cacheStorageEndSlot);
        }
    }

    /**
     * Returns the digit-only value of the given column, or defaultNum when the cell text is not
     * numeric.
     */
    private int getSlot(Row row, int col, int defaultNum) {
        if (StringUtils.isNumeric(TemplateUtils.getCellValue(row.getCell(col)))) {
            return Integer.parseInt(TemplateUtils.getCellValue(row.getCell(col)));
        }
        return defaultNum;
    }
}
