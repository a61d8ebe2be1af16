/* Stand-in for the host platform (not the platform itself): the messages of the validators that have run. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        results.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }
}
