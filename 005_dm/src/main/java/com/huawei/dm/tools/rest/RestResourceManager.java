/*
 * Maps URL keys to REST resource operators and picks the one that serves a given URL and HTTP
 * method. setResourcePackage scans a package: each class annotated with Restful is recorded under
 * its normalized URL, with higher priority winning, and other MultiResourceOperator classes are
 * instantiated into a list. Lookups check the URL map first, build and cache operator instances on
 * first use, and fall back to the multi-resource operators when the key is missing or the method
 * is not allowed. The maps, the list and the instance cache form shared state; the public lookup
 * and registration methods guard it with lockObj.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.annotator.ClassPathScanner;
import com.huawei.dm.tools.rest.annotator.Restful;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RestResourceManager.
 * Class to manager rest resource operator.
 *
 */
public final class RestResourceManager
{
    /** Debug logger */
    private static final Logger LOGGER = LogManager.getLogger(RestResourceManager.class);
    /**
     * Single shared instance; the constructor is private, so callers must use getInstance.
     */
    private static final RestResourceManager INSTANCE = new RestResourceManager();

    private final Object lockObj = new Object();

    /**
     * Fallback operators, asked in insertion order; the first one whose canProcessURL accepts the
     * URL and method wins.
     */
    private List<MultiResourceOperator> multiResourceOps = new ArrayList<MultiResourceOperator>(10);

    /**
     * Operator classes keyed by normalized URL; keys are ordered and compared by the
     * IgnoreCaseComperator given to the TreeMap.
     */
    private Map<String, Class<?>> restResourceMap =
        new TreeMap<String, Class<?>>(new IgnoreCaseComperator());

    /**
     * Cached operator instances under the same keys; filled by registration or lazily on first
     * lookup.
     */
    private Map<String, ResourceOperator> restOperatorMap =
        new TreeMap<String, ResourceOperator>(new IgnoreCaseComperator());

    private RestResourceManager()
    {

    }

    public static RestResourceManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Answers without creating any instance: it checks the annotation on the mapped class, then
     * asks the multi-resource operators.
     */
    public boolean canProcessResource(String url, String method)
    {
        synchronized (lockObj)
        {
            String key = convertUrl(url);

            Class<?> clazz = restResourceMap.get(key);
            if (clazz != null)
            {
                Restful otherRest = clazz.getAnnotation(Restful.class);
                if (matchMethod(otherRest, method))
                {
                    return true;
                }
            }
            return getMultResourcOperator(url, method) != null;
        }
    }

    public void setResourcePackage(String packageName)
    {
        findResourceOperatorClasses(packageName);
    }

    /**
     * Replaces any class recorded for the URL, including one found by scanning, and also stores
     * the given instance so lookups return it rather than a new one.
     */
    public void registResourceOperator(String url, ResourceOperator ro)
    {
        synchronized (lockObj)
        {
            String key = convertUrl(url);
            Class<?> clazz = restResourceMap.get(key);
            if (clazz != null)
            {
                restResourceMap.remove(key);
            }
            restResourceMap.put(key, ro.getClass());
            restOperatorMap.put(key, ro);
        }
    }

    /**
     * A missing annotation or an empty method list allows every method; otherwise the match uses
     * String.equals, so it is case-sensitive: {"GET"} does not match "get".
     */
    private boolean matchMethod(Restful otherRest, String method)
    {
        if (otherRest == null)
        {
            return true;
        }

        String[] methods = otherRest.method();

        if(methods.length==0)
            return true;

        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].equals(method))
            {
                return true;
            }
        }
        return false;
    }

    private MultiResourceOperator getMultResourcOperator(String url, String method)
    {
        for (MultiResourceOperator mro : multiResourceOps)
        {
            if (mro.canProcessURL(url, method))
            {
                return mro;
            }
        }

        return null;
    }

    /**
     * Returns a cached instance if its class's Restful methods allow the method; otherwise tries
     * the mapped class and then the multi-resource operators.
     */
    public ResourceOperator getResourceOperatorObject(String url, String method)
    {
        synchronized (lockObj)
        {
            String key = convertUrl(url);
            ResourceOperator result = restOperatorMap.get(key);
            if (result != null)
            {
                return getResourceOperatorObj(url, method, result);
            }

            return getMultResourcOperatorObj(url, method, key);
        }
    }

    private ResourceOperator getMultResourcOperatorObj(String url, String method, String key)
    {
        Class<?> clazz;
        clazz = restResourceMap.get(key);
        if (clazz != null)
        {
            Restful otherRest = clazz.getAnnotation(Restful.class);
            if (matchMethod(otherRest, method))
            {
                // If instantiation fails, null is returned and nothing is cached, so the
                // multi-resource operators are not tried for this call.
                ResourceOperator obj = (ResourceOperator)createObject(clazz);
                if (obj != null)
                {
                    restOperatorMap.put(key, obj);
                }
                return obj;
            }
        }
        return getMultResourcOperator(url, method);
    }

    private ResourceOperator getResourceOperatorObj(String url, String method, ResourceOperator result)
    {
        if (matchMethod(result.getClass().getAnnotation(Restful.class), method))
        {
            return result;
        }
        return getMultResourcOperator(url, method);
    }

    /**
     * Scan failures are logged and leave the maps unchanged; every class the filter accepts is
     * then processed in scan order.
     */
    private void findResourceOperatorClasses(String packageName)
    {
        List<Class<?>> list = null;

        try
        {
            list = new ClassPathScanner(packageName, new ClassPathScanner.ClassFilter()
            {
                @Override
                public boolean accept(Class<?> clazz)
                {
                    return ResourceOperator.class.isAssignableFrom(clazz);
                }
            }).scan();
        }
        catch (Exception e)
        {
            LOGGER.error("Find resource operator error:");
            LogUtil.logException(LOGGER,e);
        }

        if (list == null || list.isEmpty())
        {
            return;
        }

        for (Class<?> clazz : list)
        {
            processResourceOperator(clazz);
        }
    }


    /**
     * This synchronizes on the instance rather than on lockObj.
     */
    private synchronized void processResourceOperator(Class<?> clazz)
    {
        if (clazz.isInterface())
        {
            return;
        }
        Restful restful = clazz.getAnnotation(Restful.class);
        if (restful != null)
        {
            String url = restful.url();
            if (url == null)
            {
                return;
            }
            int pri = restful.pri();
            String key = convertUrl(url);
            Class<?> other = restResourceMap.get(key);
            if (other != null)
            {
                Restful otherRest = other.getAnnotation(Restful.class);
                // A new class replaces the current one only with a strictly higher pri: 1 is
                // replaced by 2, but an equal pri keeps the first class scanned. A class
                // registered without an annotation is never replaced here.
                if (otherRest != null && otherRest.pri() < pri)
                {
                    restResourceMap.put(key, clazz);
                }
            }
            else
            {
                restResourceMap.put(key, clazz);
            }
        }
        else if (MultiResourceOperator.class.isAssignableFrom(clazz))
        {
            MultiResourceOperator mro = (MultiResourceOperator)createObject(clazz);
            if (mro != null)
            {
                multiResourceOps.add(mro);
            }

        }
        else
        {
            // Reached for classes that neither carry Restful nor implement MultiResourceOperator;
            // they are skipped.
            LOGGER.info("result is null");
        }
    }

    /**
     * Trims and ensures a leading slash: " users " becomes "/users". Null or blank input is
     * returned unchanged.
     */
    private String convertUrl(String url)
    {
        if (url == null || url.trim().isEmpty())
        {
            return url;
        }
        String key = url.trim();
        if (key.charAt(0) != '/')
        {
            key = '/' + key;
        }

        return key;
    }

    /**
     * Needs an accessible no-argument constructor; any exception yields null.
     */
    private Object createObject(Class<?> clazz)
    {
        try
        {
            return clazz.newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

}
