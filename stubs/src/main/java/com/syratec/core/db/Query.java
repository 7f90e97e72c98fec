// Stand-in for the platform's named SQL query.
package com.syratec.core.db;

public class Query {
    private final String sql;

    public Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
