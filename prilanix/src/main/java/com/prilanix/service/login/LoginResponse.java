package com.prilanix.service.login;

/**
 * Token endpoint answer on success.
 */
public class LoginResponse {

    /**
     * The value login returns after a 200 answer.
     */
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
