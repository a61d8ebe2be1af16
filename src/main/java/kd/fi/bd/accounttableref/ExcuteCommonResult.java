/*
 * Collects error messages in a list that callers fill through getMsgs; success just means the list
 * is empty.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.List;

/**
 * 科目表版本化服务的执行结果：没有错误信息即成功
 */
public class ExcuteCommonResult {

    private final List<String> msgs = new ArrayList<>();

    public boolean isSuccess() {
        return msgs.isEmpty();
    }

    public List<String> getMsgs() {
        return msgs;
    }
}
