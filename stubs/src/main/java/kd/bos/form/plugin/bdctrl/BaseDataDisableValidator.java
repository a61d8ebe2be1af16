/* Stand-in for the host platform (not the platform itself): the host's disable validator of base data:
 * a record already disabled is refused. */
package kd.bos.form.plugin.bdctrl;

public class BaseDataDisableValidator extends BaseDataStatusValidator {
    public BaseDataDisableValidator() {
        super("0");
    }
}
