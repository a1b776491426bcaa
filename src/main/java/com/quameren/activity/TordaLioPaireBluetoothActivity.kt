package com.quameren.activity

/**
 * These codes are distinct so a result or permission callback can tell which request it answers.
 */
const val REQUEST_ENABLE_BT = 101
const val REQUEST_LOCATION = 100
