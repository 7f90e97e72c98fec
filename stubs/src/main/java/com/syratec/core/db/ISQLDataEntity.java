// Stand-in for the platform's SQL data access: runs a Query through Spring JDBC.
package com.syratec.core.db;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class ISQLDataEntity {
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public ISQLDataEntity(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public void select(Query query, Map<String, ?> params, RowCallbackHandler rowHandler) {
        jdbcTemplate.query(query.getSql(), params, rowHandler);
    }
}
