/*
 * Runs a supplier and logs its class name, cost and context when it runs past the threshold.
 */
package kd.fi.bd.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 执行并记录耗时超过阈值（秒）的调用
 */
public class PerformanceMonitor {

    private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

    public static <T> T watch(Supplier<T> supplier, int thresholdSeconds, Object context) {
        long start = System.currentTimeMillis();
        T result = supplier.get();
        long cost = System.currentTimeMillis() - start;
        // The comparison is strictly greater: with 2 seconds, 2000 ms is not logged but 2001 is.
        // If the supplier throws, nothing is logged.
        if (cost > thresholdSeconds * 1000L) {
            LOG.info("slow call " + supplier.getClass().getName() + " cost " + cost + "ms, context: " + context);
        }
        return result;
    }
}
