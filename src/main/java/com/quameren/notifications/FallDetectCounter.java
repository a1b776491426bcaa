package com.quameren.notifications;

/**
 * Named by the settings screens only as the type of an unused field (SettingActivity.fallCounter);
 * no code makes or calls one. The fall countdown itself is SecondCounterClass.
 */
public class FallDetectCounter {
}
