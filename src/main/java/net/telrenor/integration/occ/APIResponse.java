package net.telrenor.integration.occ;

/**
 * Base of the replies of the OCC API; APIRequest reads each reply as JSON into the response class
 * the request names.
 */
public class APIResponse {
}
