package com.huawei.rest.config;

import com.huawei.rest.util.web.BodyReaderFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FilterConfig {

    private static final Logger log = LoggerFactory.getLogger(FilterConfig.class);

    @Bean
    public FilterRegistrationBean<BodyReaderFilter> buildBodyReaderFilter() {
        log.info("[init]create BodyReader filter");
        FilterRegistrationBean<BodyReaderFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        // Order 1 runs it before registered filters with a higher order value and after those with
        // a lower one.
        filterRegistrationBean.setOrder(1);
        filterRegistrationBean.setFilter(new BodyReaderFilter());
        filterRegistrationBean.setName("BodyReader filter");
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }
}
