/*
 * Describes one table column by its name, type group, length and precision, as passed to the
 * dialect methods that add or edit columns.
 */
package com.quaralia.database.peisistence.datadefine.impl.model;

import java.io.Serializable;

/**
 * 表字段结构
 */
public class TableStructure implements Serializable
{
    private static final long serialVersionUID = 2469542378231856407L;

    private String fieldname;

    /**
     * 字段类型分组（1字符、2变长字符、11-13整数、21-23小数、31-33日期、41大文本、43二进制...）
     */
    private int datatype;

    /**
     * Defaults to 0 when never set.
     */
    private int fieldlength;

    /**
     * Boxed, so a column without a precision can hold null, unlike fieldlength.
     */
    private Integer accuracy;

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public int getFieldlength() {
        return fieldlength;
    }

    public void setFieldlength(int fieldlength) {
        this.fieldlength = fieldlength;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }
}
