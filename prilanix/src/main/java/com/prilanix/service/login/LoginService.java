/*
 * Exchanges a username and password for an access token by posting a form-encoded body to the
 * login URL. On failure the server's error description is logged and, when a label was supplied,
 * shown to the user; the method then returns null instead of a token.
 */
package com.prilanix.service.login;

import com.prilanix.util.PrilanixConstants;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.swing.JLabel;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginService {

    private Log log = LogFactory.getLog(LoginService.class);
    private Client client;
    private JLabel errorMessage;

    /**
     * The label may be null, in which case login errors are only logged.
     */
    public LoginService(JLabel errorMessage) {
        this.errorMessage = errorMessage;
        client = ClientBuilder.newClient();
    }

    public String login(String login, String password) {
        log.info("User login: " + login);

        // The body is built by hand as key=value pairs joined by '&'; only the user-supplied
        // values go through encode, so the field names and grant type constant are sent as they
        // stand.
        Invocation invocation = client.target(PrilanixConstants.loginUrl).request(MediaType.TEXT_PLAIN).
                buildPost(Entity.entity(PrilanixConstants.loginGrantTypeFieldName + "=" + PrilanixConstants.loginGrantTypeFieldValue
                        + "&" + PrilanixConstants.loginUsernameField + "=" + encode(login)
                        + "&" + PrilanixConstants.loginPasswordField + "=" + encode(password), MediaType.APPLICATION_FORM_URLENCODED));
        Response response = invocation.invoke();

        // A rejected login is read as a body that maps to LoginError, and its description is the
        // text the user sees.
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            LoginError responseValue = response.readEntity(LoginError.class);
            response.close();
            log.error("Status: " + response.getStatus() + " : " + responseValue.getError() + " : " + responseValue.getError_description());
            if (errorMessage != null) {
                errorMessage.setText(responseValue.getError_description());
            }
            return null;
        }

        LoginResponse responseValue = response.readEntity(LoginResponse.class);
        response.close();
        log.info("Access token received");
        return responseValue.getAccess_token();
    }

    // Form-encodes a credential so that characters like '&' or '+' survive the request body
    private static String encode(String value) {
        // A null credential passes through as null, which the string concatenation in login turns
        // into the text "null".
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

}
