/*
 * Reads a column with ResultSet.getDate, so the value comes back as a java.sql.Date and is
 * returned as a java.util.Date. The other behaviour is taken unchanged from DateSqlType.
 */
package com.quaralia.database.jdbc.sqltype;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class DateNoTimeSqlType extends DateSqlType
{
    @Override
    public Date get(ResultSet rs, int index) throws SQLException {
        return rs.getDate(index);
    }
}
