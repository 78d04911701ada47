package com.huawei.rest.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reflection helpers for BaseDao.
 */
public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * The first type argument of the class's generic superclass, e.g. NodeConfig for "NodeConfigDao
     * extends BaseDao<NodeConfig>".
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getSuperClassGenericType(Class<?> clazz) {
        Type genericSuperclass = clazz.getGenericSuperclass();
        // The class must directly extend a parameterized type. A raw subclass, or a subclass of a
        // concrete DAO, throws here.
        if (!(genericSuperclass instanceof ParameterizedType)) {
            throw new IllegalArgumentException(clazz.getName() + " has no generic superclass");
        }
        Type[] params = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
        // Only the first type argument is used. If that argument is a type variable or a
        // parameterized type, the cast throws ClassCastException.
        return (Class<T>) params[0];
    }
}
