package com.huawei.restagent.directoryquotaset;

/**
 * Codes of the storage API that the quota requests send.
 */
public class QuotaEnum
{
    /**
     * security_style of a dtree.
     */
    public enum SecurityModeEnum
    {
        /**
         * The numbers are the storage API's own codes and are sent as they are, so they must not
         * be renumbered.
         */
        UNIX(3);

        private final int value;

        SecurityModeEnum(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * space_unit_type: the unit of the space quotas and of the space used.
     */
    public enum QuotaCapacityTypeEnum
    {
        MB(2), GB(3);

        private final int value;

        QuotaCapacityTypeEnum(int value)
        {
            this.value = value;
        }

        /**
         * getValue, not ordinal(), is what must be sent: MB's ordinal is 0 but its code is 2.
         */
        public int getValue()
        {
            return value;
        }
    }

    /**
     * quota_type of a quota.
     */
    public enum QuotaTypeEnum
    {
        DIRECTORY_QUOTA(1);

        private final int value;

        QuotaTypeEnum(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
