/* Stand-in for the host platform (not the platform itself): the messages of one validator. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    /** The batch places of the objects that still have an error (-1: the whole batch failed). */
    public List<Integer> failedIndexes() {
        List<Integer> failed = new ArrayList<>();
        for (OperateErrorInfo e : errors) {
            if (e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError) {
                failed.add(e.getRowIndex());
            }
        }
        return failed;
    }
}
