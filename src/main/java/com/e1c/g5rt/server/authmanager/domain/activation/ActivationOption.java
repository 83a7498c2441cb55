package com.e1c.g5rt.server.authmanager.domain.activation;

/**
 * One contact offered for activation: its kind, its value (null when unknown) and whether it
 * still needs confirming.
 */
public final class ActivationOption {

    private final ActivationCode type;
    private final String value;
    private final boolean status;

    public ActivationOption(ActivationCode type, String value, boolean status) {
        this.type = type;
        this.value = value;
        this.status = status;
    }

    public ActivationCode getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean getStatus() {
        return status;
    }
}
