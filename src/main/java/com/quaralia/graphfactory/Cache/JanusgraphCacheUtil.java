/*
 * Opens a graph connection ahead of time for each name in a list, by calling
 * EpointGraphFactory.getGraph, but only when the isOpenCache setting equals "1". That setting is
 * read once, when the class loads.
 */
package com.quaralia.graphfactory.Cache;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.graphfactory.EpointGraphFactory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 图库缓存工具类
 * 主要适用于封闭图库code清单，在初始化时候建立所有图库的操作连接，并且缓存图库操作类
 */
public class JanusgraphCacheUtil
{
    private static Logger logger = Logger.getLogger(JanusgraphCacheUtil.class);
    private static String isOpenCache = ConfigUtil.getConfigValue("isOpenCache");

    /**
     * codelist，构建一个graph连接
     * 
     * @param graphName
     */
    public static void bulidCache(List<String> graphName) {
        try {
            // The first exception ends the loop, so names after a failing one are not opened; the
            // exception is only logged.
            for (String name : graphName) {
                if("1".equals(isOpenCache)) {
                    EpointGraphFactory.getGraph(name);
                }
            }
        }
        catch (Exception e) {
            logger.error("缓存图库连接类中图库连接建立失败,请联系管理员!", e);
        }
    }
}
