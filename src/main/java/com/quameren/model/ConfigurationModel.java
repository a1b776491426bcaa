package com.quameren.model;

/**
 * Reply to updateConfiguration. Its caller reads nothing from it.
 */
public class ConfigurationModel {
}
