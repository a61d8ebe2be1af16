/* Stand-in for the host platform (not the platform itself): one import run: its files (urls), options (import
 * type, key fields, ...), and per file the log, the queue of records read and whether reading is done. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportContext {
    private static final Log LOG = LogFactory.getLog(ImportContext.class);
    private final String entity;
    private final List<String> urls;
    private final Map<String, Object> option;
    private final Map<String, ImportLogger> loggers = new HashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();
    private final Set<String> resolved = new HashSet<>();
    private final ImportMonitor monitor = new ImportMonitor();
    private boolean newFormat = true;

    public ImportContext(String entity, List<String> urls, Map<String, Object> option) {
        this.entity = entity;
        this.urls = new ArrayList<>(urls);
        this.option = option;
    }

    public String getEntity() {
        return entity;
    }

    public Collection<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public synchronized ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public synchronized LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, k -> new LinkedBlockingQueue<>());
    }

    public void addBillData(String url, ImportBillData data) {
        getDataQueue(url).add(data);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    /** Whether a record with many entry rows is split into several (option batchentryrowsize above 0). */
    public boolean isBatchByEntry() {
        return getBatchEntryRowSize() > 0;
    }

    public int getBatchEntryRowSize() {
        Object size = option.get("batchentryrowsize");
        return size == null ? 0 : Integer.parseInt(size.toString());
    }

    public void feedbackProgress(int progress, ImportLogger logger, Object extra) {
        LOG.info("import progress {}: {} done, {} failed", progress, logger.getTotal(), logger.getFailed());
    }

    public ImportMonitor getImportMonitor() {
        return monitor;
    }

    /** The log of the import's steps. */
    public static class ImportMonitor {
        public void addImportLog(String step, String detail) {
            LOG.info("{}: {}", step, detail);
        }
    }
}
