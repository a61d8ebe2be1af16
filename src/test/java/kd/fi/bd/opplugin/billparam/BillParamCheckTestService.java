package kd.fi.bd.opplugin.billparam;

import kd.fi.fa.mservice.BillParamBizCheckParam;

/** A business app's check service that refuses every change. */
public class BillParamCheckTestService {
    public String check(BillParamBizCheckParam param) {
        return "期间已结账";
    }
}
