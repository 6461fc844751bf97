/*
 * Holds the app's storage folder name and the server endpoints. BASE_URL comes from the
 * "robot.base_url" system property, with a default, and each endpoint is built from it once, when
 * the class loads.
 */
package com.calnerel.robot.utils;

public class Constant {
    public static final String APP_PATH="BMU";
    public static final String BASE_URL=System.getProperty("robot.base_url","http://203.0.113.10:8081");
    public static final String URL_GET_SMS=BASE_URL+"/login/sms";
    public static final String URL_LOGIN=BASE_URL+"/login";
    public static final String URL_BIND_MAC=BASE_URL+"/login/bind";
    public static final String URL_NEWEST_VERSION =BASE_URL+"/rom/newest";
    public static final String URL_SUBMIT_FEEDBACK=BASE_URL+"/submit/feedback";
}
