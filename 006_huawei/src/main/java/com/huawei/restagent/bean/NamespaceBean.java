/*
 * Holds a namespace's id and name. Unknown JSON keys are ignored, so a storage reply with extra
 * fields still maps into it.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A namespace (file system) of the storage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NamespaceBean
{
    private String id;

    private String name;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
