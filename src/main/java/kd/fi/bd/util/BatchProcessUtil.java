/*
 * Splits ids into lists of at most 1000, runs the caller's query once per list and merges the
 * results, either by DataSet union or by appending rows into one collection.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 按批查询：id 分批传给查询，结果合并
 */
public class BatchProcessUtil {

    private static final int BATCH_SIZE = 1000;

    /**
     * Fills batches in encounter order: 2500 ids give lists of 1000, 1000 and 500. Empty input
     * gives one empty list, so the query still runs once.
     */
    private static List<List<Long>> batches(Collection<Long> ids) {
        List<List<Long>> batches = new ArrayList<>();
        List<Long> batch = new ArrayList<>(BATCH_SIZE);
        for (Long id : ids) {
            if (batch.size() == BATCH_SIZE) {
                batches.add(batch);
                batch = new ArrayList<>(BATCH_SIZE);
            }
            batch.add(id);
        }
        batches.add(batch);
        return batches;
    }

    public static DataSet batchQueryDataSet(Collection<Long> ids, Function<Collection<Long>, DataSet> query) {
        DataSet result = null;
        for (List<Long> batch : batches(ids)) {
            DataSet ds = query.apply(batch);
            // The first batch's DataSet becomes the base, and each later one is unioned onto it.
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    public static DynamicObjectCollection batchQueryDynColl(Collection<Long> ids,
            Function<Collection<Long>, DynamicObjectCollection> query) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (List<Long> batch : batches(ids)) {
            result.addAll(query.apply(batch));
        }
        return result;
    }
}
