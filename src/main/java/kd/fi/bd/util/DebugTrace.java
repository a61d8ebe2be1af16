/*
 * Reports whether any bd_debugtrace row is enabled, querying on every call.
 */
package kd.fi.bd.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调试跟踪开关：有启用的调试跟踪配置（bd_debugtrace）时打开
 */
public class DebugTrace {

    public static boolean enable() {
        return QueryServiceHelper.exists("bd_debugtrace", new QFilter("enable", "=", Boolean.TRUE).toArray());
    }
}
