/*
 * Names the partitions CacheHelper keys its caches by.
 */
package kd.fi.bd.cache;

/**
 * 缓存分区
 */
public enum CacheModule {
    periodClose,
    report
}
