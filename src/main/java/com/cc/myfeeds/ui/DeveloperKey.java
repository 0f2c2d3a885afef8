/*
 * Holds one public constant string, DEVELOPER_KEY, for other code to read.
 */
package com.cc.myfeeds.ui;

public class DeveloperKey {
    public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
}
