package com.cydevia.hivemind;

import org.apache.hivemind.impl.ConstructableServicePoint;
import org.apache.hivemind.internal.ServiceModel;
import org.apache.hivemind.internal.ServiceModelFactory;

/**
 * The factory of the "logging" service model, contributed to hivemind.ServiceModels.
 */
public class LoggingServiceModelFactory implements ServiceModelFactory {

    /**
     * Each service point gets a new model, so each has its own interceptor and cached service.
     */
    public ServiceModel createServiceModelForService(ConstructableServicePoint servicePoint) {
        return new LoggingServiceModel(servicePoint);
    }
}
