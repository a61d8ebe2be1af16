/* Stand-in for the host platform (not the platform itself): a text in several languages. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    String getDefaultItem();

    void setLocaleValue(String value);
}
