/*
 * Returns the table name a Record was created with, or null when none was given.
 */
package com.quaralia.core.utils;

import com.quaralia.core.grammar.Record;

/**
 * 数据库相关工具
 */
public class DbKit
{
    /**
     * 记录对应的数据库表名
     */
    public static String getSqlTableName(Record record) {
        return record.getSqlTableName();
    }
}
