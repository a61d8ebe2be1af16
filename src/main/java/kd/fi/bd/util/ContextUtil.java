/*
 * Returns the current user's id from the request context.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求的上下文
 */
public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
