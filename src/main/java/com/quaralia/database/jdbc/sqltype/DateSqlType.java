/*
 * Reads a column as a Timestamp and returns a plain java.util.Date.
 */
package com.quaralia.database.jdbc.sqltype;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 日期时间类型：按时间戳读取，返回java.util.Date
 */
public class DateSqlType implements SqlType
{
    @Override
    public Date get(ResultSet rs, int index) throws SQLException {
        Timestamp ts = rs.getTimestamp(index);
        // SQL NULL stays null. Only millisecond precision is carried over, so nanoseconds beyond
        // it are dropped.
        return ts == null ? null : new Date(ts.getTime());
    }
}
