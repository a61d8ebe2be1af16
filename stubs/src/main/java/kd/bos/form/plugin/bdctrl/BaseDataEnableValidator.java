/* Stand-in for the host platform (not the platform itself): the host's enable validator of base data:
 * a record already enabled is refused. */
package kd.bos.form.plugin.bdctrl;

public class BaseDataEnableValidator extends BaseDataStatusValidator {
    public BaseDataEnableValidator() {
        super("1");
    }
}
