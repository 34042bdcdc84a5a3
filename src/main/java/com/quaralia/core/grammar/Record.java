/*
 * A LinkedHashMap of field values that lower-cases every key on put, get, containsKey and remove,
 * so lookups ignore case. It also remembers the table the record belongs to. Typed getters read
 * the stored value and convert it through ConvertUtil.
 */
package com.quaralia.core.grammar;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.quaralia.core.utils.convert.ConvertUtil;

/**
 * 数据记录：按插入顺序保存字段，字段名统一转为小写
 */
public class Record extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 3586472217538117285L;

    /**
     * 记录对应的数据库表名
     */
    private String sqlTableName;

    public Record() {
    }

    public Record(String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

    public String getSqlTableName() {
        return sqlTableName;
    }

    private static String key(Object key) {
        // A null key stays null, which LinkedHashMap accepts. Any other key is matched by its
        // lower-cased toString.
        return key == null ? null : key.toString().toLowerCase();
    }

    @Override
    public Object put(String key, Object value) {
        // put("UserName", v) followed by put("USERNAME", w) hits the same entry, so w replaces v
        // and the entry keeps its first position in iteration order.
        return super.put(key(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        // Goes through put one entry at a time, so copied keys are lower-cased too.
        for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object get(Object key) {
        return super.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key(key));
    }

    /**
     * 设置字段值，返回自身便于连续调用
     */
    public Record set(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * 读取保存的原始值，不经过子类重写的get
     */
    private Object raw(String property) {
        // Calls LinkedHashMap.get directly, so an override of get in a subclass does not change
        // what the typed getters see.
        return super.get(key(property));
    }

    public String getStr(String property) {
        // A stored Integer 5 comes back as "5"; a stored byte[] is decoded as UTF-8.
        return (String) ConvertUtil.convertDataType(String.class, raw(property));
    }

    public Integer getInt(String property) {
        return (Integer) ConvertUtil.convertDataType(Integer.class, raw(property));
    }

    public Long getLong(String property) {
        return (Long) ConvertUtil.convertDataType(Long.class, raw(property));
    }

    public Date getDate(String property) {
        return (Date) ConvertUtil.convertDataType(Date.class, raw(property));
    }

    public byte[] getBytes(String property) {
        return (byte[]) ConvertUtil.convertDataType(byte[].class, raw(property));
    }
}
