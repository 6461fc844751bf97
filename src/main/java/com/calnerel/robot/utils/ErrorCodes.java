/*
 * Named integer result codes, kept together so callers can compare against them.
 */
package com.calnerel.robot.utils;

public class ErrorCodes {
    public static final int DEFAULT_CODE=-1;
    public static final int TOKEN_EXPIRED=40102;
    public static final int SUCCESS=0;
}
