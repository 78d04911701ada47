/*
 * Starts the Spring Boot application, also registering servlet components found by
 * @ServletComponentScan, and stores the returned application context in
 * ContextHolder.getInstance().
 */
package com.huawei.rest;

import com.huawei.rest.util.ContextHolder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

@SpringBootApplication
@ServletComponentScan
public class SpringBootStart {
    public static void main(String[] args){
        ContextHolder.getInstance().setApplicationContext(SpringApplication.run(SpringBootStart.class,args));
    }
}
