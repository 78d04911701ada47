/*
 * Supplies the Spring beans for database access: a SQLite DataSource pointing at a restconvert.db
 * file, and a JdbcTemplate built on it, which the DAO classes in the scanned package receive by
 * injection.
 */
package com.huawei.rest.data;

import java.net.URL;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

@SpringBootConfiguration
@ComponentScan(basePackages = "com.huawei.rest.data")
public class SqlLiteDataSourceConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlLiteDataSourceConfig.class);

    private static final String SEP = "/";

    @Bean
    public DataSource dataSource() {
        // Fallback path: the classpath root URL with resources/restconvert.db appended; for a root
        // of file:/app/classes/ this gives file:/app/classes/resources/restconvert.db.
        String jdbcFile = SqlLiteDataSourceConfig.class.getResource("/").toString() + "resources" + SEP
            + "restconvert.db";
        // A restconvert.db found directly on the classpath replaces the fallback path.
        URL classPathUrl = SqlLiteDataSourceConfig.class.getClassLoader().getResource("restconvert.db");
        if (classPathUrl != null) {
            jdbcFile = classPathUrl.toString();
        }
        String jdbcUrl = "jdbc:sqlite:" + jdbcFile;
        LOGGER.info("jdbc url is {}", jdbcUrl);
        SQLiteDataSource sqLiteDataSource = new SQLiteDataSource();
        sqLiteDataSource.setUrl(jdbcUrl);
        sqLiteDataSource.setDatabaseName("dataSource1");
        SQLiteConfig config = new SQLiteConfig();
        // Writes keep no rollback journal and do not wait for the data to be synced to disk.
        config.setJournalMode(SQLiteConfig.JournalMode.OFF);
        config.setSynchronous(SQLiteConfig.SynchronousMode.OFF);

        sqLiteDataSource.setConfig(config);

        return sqLiteDataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
