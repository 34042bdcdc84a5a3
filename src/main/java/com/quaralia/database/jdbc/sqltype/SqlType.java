/*
 * Strategy for reading one column from a ResultSet, chosen per field-type group.
 */
package com.quaralia.database.jdbc.sqltype;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 一类字段值从ResultSet中的读取方式
 */
public interface SqlType
{
    Object get(ResultSet rs, int index) throws SQLException;
}
