/*
 * Pairs a success or fail type with the messages behind it; both are set in the constructor, and
 * AssignServiceHelper gives success only with an empty list.
 */
package kd.fi.bd.assign;

import java.util.List;

/**
 * 分配结果：结果类型及失败信息
 */
public class AssignResult {

    public enum ResultType {
        success, fail
    }

    private final ResultType resultType;
    private final List<String> msgs;

    public AssignResult(ResultType resultType, List<String> msgs) {
        this.resultType = resultType;
        this.msgs = msgs;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public List<String> getMsgs() {
        return msgs;
    }
}
