/*
 * Holds the error code and description from a failed token request's answer.
 */
package com.prilanix.service.login;

/**
 * Token endpoint answer on failure.
 */
public class LoginError {

    private String error;

    private String error_description;

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
