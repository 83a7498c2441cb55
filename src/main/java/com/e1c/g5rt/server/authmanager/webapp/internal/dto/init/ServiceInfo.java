package com.e1c.g5rt.server.authmanager.webapp.internal.dto.init;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Модель сервиса аутентификации, используемая для десериализации конфигурации.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceInfo {

    /**
     * Тип сервиса аутентификации
     */
    private final String serviceType;

    /**
     * Идентификатор сервиса в выбранном типе сервисов
     */
    private final String serviceId;

    /**
     * Требуется ли подтверждение по второму фактору для этого сервиса
     */
    private final Boolean secondFactorRequired;

    /**
     * JSON keys are kebab-case, such as service-type. second-factor-required is a Boolean, so a
     * missing key gives null rather than false.
     */
    @JsonCreator
    public ServiceInfo(
            @JsonProperty(value = "service-type") String serviceType,
            @JsonProperty(value = "service-id") String serviceId,
            @JsonProperty(value = "second-factor-required") Boolean secondFactorRequired) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.secondFactorRequired = secondFactorRequired;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Returns null when second-factor-required was absent, so callers must handle three states.
     */
    public Boolean getSecondFactorRequired() {
        return secondFactorRequired;
    }
}
