package com.velvanex.android.jsq_project;

/**
 * The cloud-phone API's base URL (ends with "/"; paths such as "userProduct/list" are appended).
 * Defaults to the production gateway; a run or a test points it elsewhere with the system property
 * "cloudphone.host" (e.g. "http://127.0.0.1:8080/") or by setting HOST.
 */
public class Config {
    public static String HOST = System.getProperty("cloudphone.host", "https://cloud-api-gateway.example/api/");
}
