/*
 * Builds a shipment tracking record from a JSON object: carrier code, tracking number, a numeric
 * state and a list of trace entries. The constructor sorts the trace entries newest first through
 * LogisticTrace.compareTo. getStateDesc turns the numeric state into its display text.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticState {
    private String ShipperCode; // 快递公司编码
    private String LogisticCode; // 物流单号
    private int State; // 物流状态: 1-已揽收 2-在途中 3-签收 4-问题件
    private List<LogisticTrace> Traces; // 物流轨迹信息

    public LogisticState(JSONObject jo) throws JSONException {
        ShipperCode = JsonUtil.getString(jo, "shipperCode");
        LogisticCode = JsonUtil.getString(jo, "logisticCode");
        State = JsonUtil.getInt(jo, "state");
        // Traces stays null when the key is absent or holds JSON null, so callers of getTraces
        // must handle null; a present array yields a list, which is empty if the array is empty.
        if (jo.has("traces") && !jo.isNull("traces")) {
            JSONArray traces = jo.getJSONArray("traces");
            Traces = new ArrayList<LogisticTrace>();
            if (traces != null) {
                for (int i = 0, len = traces.length(); i < len; i++) {
                    Traces.add(new LogisticTrace(traces.getJSONObject(i)));
                }
            }
            // Uses the LogisticTrace ordering, so the list comes out with the latest acceptTime
            // first.
            Collections.sort(Traces);
        }
    }

    public String getLogisticCode() {
        return LogisticCode;
    }

    public String getShipperCode() {
        return ShipperCode;
    }

    public int getState() {
        return State;
    }

    // 物流状态: 1-已揽收 2-在途中 3-签收 4-问题件
    public String getStateDesc() {
        String desc = "";
        // Codes 1 to 4 map to their labels; any other value, including the default 0, yields an
        // empty string.
        switch (State) {
            case 1:
                desc = "已揽收";
                break;
            case 2:
                desc = "在途中";
                break;
            case 3:
                desc = "签收";
                break;
            case 4:
                desc = "问题件";
                break;
            default:
                desc = "";
                break;
        }
        return desc;
    }

    public List<LogisticTrace> getTraces() {
        return Traces;
    }

    public void setLogisticCode(String logisticCode) {
        LogisticCode = logisticCode;
    }

    public void setShipperCode(String shipperCode) {
        ShipperCode = shipperCode;
    }

    public void setState(int state) {
        State = state;
    }

    public void setTraces(List<LogisticTrace> traces) {
        Traces = traces;
    }

}
