/*
 * Plain holder for a cash flow item's id, name, number, boolean flags and type and direction
 * strings, plus a list of CashflowAssistEntryInfo entries. Values go in and out only through
 * getters and setters, with no checks.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.List;

public class CashflowInfo {
    private long id;
    private boolean isexchangerate;
    private String name;
    private String number;
    /**
     * Starts as an empty list, so addEntry works without a setEntry call. setEntry swaps the
     * reference, after which addEntry appends to the caller's list, and passing null makes
     * addEntry throw.
     */
    private List<CashflowAssistEntryInfo> entry = new ArrayList<>(8);
    private boolean isprefit;
    private String type;
    private String direction;
    private boolean scheduleitem;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isIsexchangerate() {
        return isexchangerate;
    }

    public void setIsexchangerate(boolean isexchangerate) {
        this.isexchangerate = isexchangerate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<CashflowAssistEntryInfo> getEntry() {
        return entry;
    }

    public void setEntry(List<CashflowAssistEntryInfo> entry) {
        this.entry = entry;
    }

    public void addEntry(CashflowAssistEntryInfo entry) {
        this.entry.add(entry);
    }

    public boolean isIsprefit() {
        return isprefit;
    }

    public void setIsprefit(boolean isprefit) {
        this.isprefit = isprefit;
    }

    public String getType() {
        return type;
    }

    public String getDirection() {
        return direction;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isScheduleitem() {
        return scheduleitem;
    }

    public void setScheduleitem(boolean scheduleitem) {
        this.scheduleitem = scheduleitem;
    }

}
