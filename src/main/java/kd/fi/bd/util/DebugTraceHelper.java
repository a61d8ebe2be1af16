/*
 * Turns any object into JSON text with fastjson for trace logs.
 */
package kd.fi.bd.util;

import com.alibaba.fastjson.JSON;

/**
 * 调试跟踪日志：对象的 JSON 文本
 */
public class DebugTraceHelper {

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
