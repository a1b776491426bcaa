package com.quameren.model;

/**
 * One entry of EscalationDetail. EscalationScreen names this type but reads nothing from it.
 */
public class EscalationDetailDataBeans {
}
