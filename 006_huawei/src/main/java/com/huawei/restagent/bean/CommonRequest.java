/*
 * Holds the pieces of an outgoing request: header map, filter pairs, raw body string and a body
 * flag. All of these are marked @JsonIgnore, so Jackson never writes them into JSON. nameforAu and
 * passwordForAu carry no such mark, so Jackson includes them through their public getters.
 * Subclasses add filters through two protected methods: addFilter keeps one value per key in
 * filterMap, and addMultiFilter appends pairs to the ordered filterList. Callers read filters back
 * through getFilter, getFilterMap and getFilterList.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.restagent.communication.HeaderEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonRequest
{
    /**
     * Protected so subclasses can fill it directly; it starts as an empty HashMap rather than
     * null.
     */
    @JsonIgnore
    protected Map<String, String> headers = new HashMap<>();

    @JsonIgnore
    private boolean hasBody = false;
    
    @JsonIgnore
    private Map<String, String> filterMap = new HashMap<>();
    
    @JsonIgnore
    private List<HeaderEntry> filterList = new ArrayList<>();
    
    @JsonIgnore
    private String reqBody;
    
    private String nameforAu;
    
    private String passwordForAu;

    /**
     * A second call with the same key replaces the earlier value, so getFilter returns only the
     * last one set.
     */
    protected void addFilter(String key, String value)
    {
        filterMap.put(key, value);
    }
    
    /**
     * Each call appends, so repeated keys are all kept in insertion order. These entries never
     * show up in getFilter or getFilterMap.
     */
    protected void addMultiFilter(String key, String value)
    {
        HeaderEntry entry = new HeaderEntry(key,value);
        filterList.add(entry);
    }
    
    public String getFilter(String key)
    {
        return filterMap.get(key);
    }
    
    /**
     * Stores the given map itself, not a copy, so later changes to headerMap are seen through
     * getHeaders. Passing null makes getHeaders return null.
     */
    public void setHeaders(Map<String, String> headerMap)
    {
        this.headers = headerMap;
    }

    public Map<String, String> getFilterMap() 
    {
        return filterMap;
    }
    
    public List<HeaderEntry> getFilterList() 
    {
        return filterList;
    }

    /**
     * Replaces the list that addMultiFilter appends to. If filterList is null, the next
     * addMultiFilter call throws NullPointerException.
     */
    public void setFilterList(List<HeaderEntry> filterList) 
    {
        this.filterList = filterList;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public boolean isHasBody()
    {
        return hasBody;
    }

    public void setHasBody(boolean hasBody)
    {
        this.hasBody = hasBody;
    }
    
    public String getReqBody()
    {
        return reqBody;
    }

    public void setReqBody(String reqBody)
    {
        this.reqBody = reqBody;
    }
    

    public CommonRequest(String interfaceName)
    {
        super();
    }
    
    public CommonRequest()
    {
        super();
    }

    public String getNameforAu()
    {
        return nameforAu;
    }

    public void setNameforAu(String nameforAu)
    {
        this.nameforAu = nameforAu;
    }

    public String getPasswordForAu()
    {
        return passwordForAu;
    }

    public void setPasswordForAu(String passwordForAu)
    {
        this.passwordForAu = passwordForAu;
    }
}
