package com.huawei.hms.common;

/** Stand-in for the push server's error, which no registry serves: a request it can't serve. */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
