/*
 * Fetches the user's intray list from a REST endpoint using a bearer token, through one JAX-RS
 * client created per service instance. A non-200 reply is logged with its body and yields null, so
 * callers must tell that apart from an empty list.
 */
package com.prilanix.service.intray;

import com.prilanix.util.PrilanixConstants;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntrayService {

    private Log log = LogFactory.getLog(IntrayService.class);
    private Client client;

    public IntrayService() {
        client = ClientBuilder.newClient();
    }

    public List<IntrayResponse> getIntrays(String access_token) {
        Invocation invocation = client.target(PrilanixConstants.intraysUrl).request(MediaType.TEXT_PLAIN)
                .header("Authorization", "Bearer " + access_token).buildGet();
        Response response = invocation.invoke();

        // Any status other than 200, including other 2xx codes, takes this branch; the body is
        // read as plain text only for the log.
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            String responseValue = response.readEntity(String.class);
            response.close();
            log.error("Status: " + response.getStatus() + " : " + responseValue);
            return null;
        }

        // The anonymous GenericType subclass keeps the List element type at run time, so the body
        // can be mapped to IntrayResponse objects.
        List<IntrayResponse> responseValue = response.readEntity(new GenericType<List<IntrayResponse>>() {});
        response.close();
        log.info("Intrays are successfully loaded. Size: " + responseValue.size());
        return responseValue;
    }


}
