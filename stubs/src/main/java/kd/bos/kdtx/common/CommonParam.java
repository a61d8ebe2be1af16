/* Stand-in for the host platform (not the platform itself): the parameters handed to a registered service. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }
}
