package com.quameren.model.escalation;

import java.util.List;

/**
 * Reply to getGlobalEscalationEscalation: the escalation contacts the organisation sets for the
 * user (empty, never null).
 */
public class UserEscalation {

    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }
}
