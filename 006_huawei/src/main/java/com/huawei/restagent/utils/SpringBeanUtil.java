/*
 * Builds a Spring application context from applicationContext-mybatis.xml on the classpath when
 * the class is first initialized and exposes it as the public static field context.
 */
package com.huawei.restagent.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring Bean Unified management
 *
 */
public class SpringBeanUtil {
    public static ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext-mybatis.xml");
    private static SpringBeanUtil instance = null;

    private SpringBeanUtil() {

    }

    public static SpringBeanUtil getInstance() {
        return instance == null ? new SpringBeanUtil() : instance;
    }
}
