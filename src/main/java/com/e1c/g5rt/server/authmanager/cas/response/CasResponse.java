package com.e1c.g5rt.server.authmanager.cas.response;

/**
 * A CAS server's JSON answer to a service ticket validation.
 */
public final class CasResponse {

    private final CasServiceResponse serviceResponse;

    public CasResponse(CasServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    /**
     * True when the server vouched for a user.
     */
    public boolean isSuccess() {
        return serviceResponse != null && serviceResponse.getSuccess() != null;
    }

    public CasServiceResponse getServiceResponse() {
        return serviceResponse;
    }
}
