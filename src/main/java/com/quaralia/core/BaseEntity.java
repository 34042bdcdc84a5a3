/*
 * Adds declared primary-key field names to a Record that is bound to a table.
 */
package com.quaralia.core;

import com.quaralia.core.grammar.Record;

/**
 * 实体基类：带主键信息的数据记录
 */
public class BaseEntity extends Record
{
    private static final long serialVersionUID = -2371254387765183947L;

    private String[] primaryKeys;

    public BaseEntity() {
    }

    /**
     * Passing no key names stores an empty array, while the no-argument constructor leaves both
     * the table name and the keys null.
     */
    public BaseEntity(String sqlTableName, String... primaryKeys) {
        super(sqlTableName);
        this.primaryKeys = primaryKeys;
    }

    /**
     * 主键字段名，未声明时为null
     */
    public String[] getPrimaryKeys() {
        return primaryKeys;
    }
}
