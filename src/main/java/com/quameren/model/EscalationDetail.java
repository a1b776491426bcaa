package com.quameren.model;

/**
 * Escalation list of the older EscalationScreen, which names this type but reads nothing from it.
 */
public class EscalationDetail {
}
