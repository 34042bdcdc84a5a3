package com.quaralia.core.utils.hadoop;

/**
 * 图数据库相关常量
 */
public class ConstantVal
{
    /**
     * 校验通过时test*方法返回的值
     */
    public static final String CHECKSTR = "success";

    /**
     * 保留字段，区分vertexlabel
     */
    public static final String VLABEL = "vlabel";

    /**
     * 保留字段，区分edgelabel
     */
    public static final String ELABEL = "elabel";

    /**
     * 保留字段，区分vertexguid
     */
    public static final String VGUID = "vguid";
}
