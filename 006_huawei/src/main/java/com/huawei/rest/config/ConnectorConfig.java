/*
 * Builds the embedded Tomcat factory with two extra plain-HTTP connectors on port 8999, one bound
 * to the IPv4 loopback and one to the IPv6 loopback, in addition to the default connector Spring
 * Boot creates.
 */
package com.huawei.rest.config;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectorConfig {

    private static final int PORT = 8999;

    @Bean
    public ServletWebServerFactory servletContainer(){

        // enable multiple connector
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        tomcat.addAdditionalTomcatConnectors(createHttpConnector("127.0.0.1", PORT));

        tomcat.addAdditionalTomcatConnectors(createHttpConnector("::1", PORT));
        return tomcat;
    }

    /**
     * Both connectors can use the same port because each binds only to the address given through
     * the address attribute.
     */
    private Connector createHttpConnector(String ip, int port) {
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setScheme("http");
        connector.setSecure(false);
        connector.setPort(port);
        connector.setAttribute("address", ip);
        return connector;
    }
}
