/*
 * Stores one HBase row in the base entity map and reads it back. The typed getters decode raw
 * byte[] cells with HBase's Bytes utilities and hand any other value to the base entity, while
 * getBytes encodes stored values back into bytes. get() looks first for a matching public getter
 * on the concrete class. That getter lookup is built by reflection once per class and cached in a
 * static map shared by all instances.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.utils.date.EpointDateUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * <p>hbase的记录数据，此处可以单独处理一些特殊的格式</p>
 *
 */
public class HBaseRecord extends BaseEntity {

    private static final long serialVersionUID = 1461169386255116701L;

    /**
     * 重载获取Date格式的处理，可以直接从record中获取
     */
    @Override
    public Date getDate(String property) {
        // super.get is used instead of this.get, so the reflective getter lookup is bypassed, as
        // in the other typed getters; a byte[] value is turned into text with the default charset
        // before date parsing.
        Object val=super.get(property);
        if (val instanceof byte[]){
            return EpointDateUtil.convertString2DateAuto(new String((byte[]) val));
        } else {
            return super.getDate(property);
        }
    }

    /**
     * The getters of each record class, built once per class.
     */
    private static Map<Class<?>,Map<String,Method>> fieldstypes=new ConcurrentHashMap<>();
    public Map<String, Method> getFieldstype(){
        // Check-then-put without locking: two threads may both build the map, and since its
        // content depends only on the class, the later put replaces an equivalent map.
        Map<String,Method> fieldstype=fieldstypes.get(this.getClass());
        if (null==fieldstype) {
            fieldstype = new HashMap<>();
            for (Method method : this.getClass().getMethods()) {
                if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
                    // The key is the getter name without "get", lower-cased with underscores
                    // removed: getRow_Key becomes "rowkey". Every public get method without
                    // parameters is included, getClass among them.
                    String fdname=method.getName().substring(3).toLowerCase().replace("_", "");
                    fieldstype.put(fdname,method);
                }
            }
            fieldstypes.put(this.getClass(),fieldstype);
        }
        return fieldstype;
    }

    public Class<?>  getFieldtype(String field){
        // Normalized the same way as the cached keys, so "ROW_KEY" and "RowKey" both find
        // getRowKey; null is returned when no getter matches.
        String fieldname=field.toLowerCase().replace("_", "");
        Class<?> type=null;

        if (getFieldstype().containsKey(fieldname)){
            type=getFieldstype().get(fieldname).getReturnType();
        }
        return type;
    }

    public String getKeyName(){
        String keyname="rowkey";
        // An empty record, or one without primary keys, falls back to "rowkey"; otherwise the
        // first primary key is used.
        if (this.size()!=0) {
            String[] keys=this.getPrimaryKeys();
            if (null!=keys&&keys.length>0){
                keyname=keys[0];
            }
        }
        return keyname;
    }

    @Override
    public Integer getInt(String property) {
        Object val=super.get(property);
        if (val instanceof byte[]){
            // Expects the 4-byte big-endian form written by Bytes.toBytes(int).
            return Bytes.toInt((byte[]) val);
        } else {
            return super.getInt(property);
        }
    }

    @Override
    public String getStr(String property) {
        Object val=super.get(property);
        if (val instanceof byte[]){
            // Bytes.toString decodes as UTF-8.
            return Bytes.toString((byte[]) val);
        } else {
            return super.getStr(property);
        }
    }

    @Override
    public Long getLong(String property) {
        Object val=super.get(property);
        if (val instanceof byte[]){
            return Bytes.toLong((byte[]) val);
        } else {
            return super.getLong(property);
        }
    }

    @Override
    public byte[] getBytes(String property){
        Object val=super.get(property);
        if (val==null){
            return null;
        } else if (val instanceof byte[]){
            return (byte[])val;
        } else if (val instanceof String){
            return Bytes.toBytes((String) val);
        } else if (val instanceof Date){
            // Dates are stored as text in the pattern yyyyMMdd HH:mm:ss rather than as a number.
            return EpointDateUtil.convertDate2String((Date) val,"yyyyMMdd HH:mm:ss").getBytes();
        } else if (val instanceof Long){
            // Numbers use the fixed-width big-endian encodings of Bytes, so the width follows the
            // boxed type: Integer 1 gives 00 00 00 01, while Long 1 gives eight bytes.
            return Bytes.toBytes(((Long) val).longValue());
        } else if (val instanceof Double){
            return Bytes.toBytes(((Double) val).doubleValue());
        } else if (val instanceof Integer){
            return Bytes.toBytes(((Integer) val).intValue());
        } else if (val instanceof Float){
            return Bytes.toBytes(((Float) val).floatValue());
        } else if (val instanceof Short){
            return Bytes.toBytes(((Short) val).shortValue());
        } else if (val instanceof BigDecimal){
            return Bytes.toBytes((BigDecimal) val);
        } else {
            return val.toString().getBytes();
        }
    }


    @Override
    public Object get(Object key) {
        // The key is only lower-cased, not stripped of underscores as in getFieldtype, so "RowKey"
        // reaches getRowKey while "row_key" falls through to the stored map; "class" reaches
        // getClass.
        String fieldName=key.toString().toLowerCase();
        Map<String,Method> methods=getFieldstype();
        if (methods.containsKey(fieldName)){
            try {
                return methods.get(fieldName).invoke(this);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return super.get(key);
    }
}
