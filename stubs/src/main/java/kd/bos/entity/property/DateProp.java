/* Stand-in for the host platform (not the platform itself): a date field. */
package kd.bos.entity.property;


public class DateProp extends DateTimeProp {

}
