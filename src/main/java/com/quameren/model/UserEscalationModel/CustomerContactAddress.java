package com.quameren.model.UserEscalationModel;

/**
 * Postal address of an escalation contact. Nothing reads its parts.
 */
public class CustomerContactAddress {
}
