/*
 * Holds the driver class name, URL, user and password for a database connection as public fields;
 * the driver defaults to DRIVER_MYSQL unless the four-argument constructor replaces it.
 */
package com.lx.database;

/**
 * 数据库配置类
 */
public class DBConfig {

    public final static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";

    public String dbDriver = DRIVER_MYSQL;
    public String dbUrl;
    public String dbUser;
    public String dbPassword;

    public DBConfig() {
    }

    public DBConfig(String dbDriver, String dbUrl, String dbUser, String dbPassword) {
        this.dbDriver = dbDriver;
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }
}
