package com.huawei.dm.tools.rest.annotator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where two operators claim the same url, the one with the higher pri serves it. The default is 0.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restful {
    /**
     * the url of the restful api.
     * @return the url of the restful api.
     */
    String url();

    /**
     * method, get, post, delete, put.
     * @return method
     */
    String[] method() default {};

    /**
     * 优先级
     * @return 优先级，缺省优先级为0
     */
    int pri() default 0;
}
