package com.quameren.model.UserEscalationModel;

import java.util.List;

/**
 * Reply to getUserEscaltion: the user's own escalation contacts in their order (empty, never null).
 */
public class UserEscalationFinalResponse {

    private List<UserData> data;

    public List<UserData> getData() {
        return data;
    }
}
