package com.quameren.model.escalation;

/**
 * Reply to the escalation contact changes (add, update, delete, order): error "0" when done,
 * "1" with msg saying why not. The order change shows msg either way.
 */
public class AddUserEscalationResponse {

    private String error;
    private String msg;

    public String getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
