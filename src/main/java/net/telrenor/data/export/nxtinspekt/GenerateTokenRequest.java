/*
 * Request for the miscellaneous sub-path's generateToken endpoint, carrying the API key and secret
 * key as parameters; NXTInspektAPIRequester sends it when no unexpired access token is cached.
 */
package net.telrenor.data.export.nxtinspekt;

import java.util.HashMap;

public class GenerateTokenRequest extends NXTinspektAPIRequest {

    public GenerateTokenRequest (String apiKey, String secretKey) {

        super(NXTInspektAPIConstants.SUB_BASE_URL_MISCELLANEOUS, NXTInspektAPIConstants.END_POINT_GENERATE_TOKEN, new HashMap<String, String>());

        getParameters().put(NXTInspektAPIConstants.API_KEY, apiKey);
        getParameters().put(NXTInspektAPIConstants.SECRET_KEY, secretKey);
    }
}
