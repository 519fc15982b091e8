/*
 * Service model that builds its service lazily and only once, then keeps it. During construction,
 * the contributed interceptors are stacked between an inner and an outer proxy from the single
 * LoggingServiceInterceptor this model owns.
 */
package com.cydevia.hivemind;

import org.apache.hivemind.impl.ConstructableServicePoint;
import org.apache.hivemind.impl.servicemodel.AbstractServiceModelImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the service once, like the primitive model, with its interceptor chain between the two
 * proxies of a LoggingServiceInterceptor.
 */
public class LoggingServiceModel extends AbstractServiceModelImpl {

    final private @NotNull LoggingServiceInterceptor interceptor = new LoggingServiceInterceptor();

    private Object service;

    public LoggingServiceModel(@NotNull ConstructableServicePoint servicePoint) {
        super(servicePoint);
    }

    @Override
    protected Object addInterceptors(Object core) {
        // The inner proxy wraps the core first, the contributed interceptors go on top of it, and
        // the outer proxy is the object callers receive.
        Object top = super.addInterceptors(interceptor.createInnerProxy(core, getServicePoint()));
        return interceptor.createOuterProxy(top, getServicePoint());
    }

    /**
     * Synchronized so that concurrent first callers construct the service only once.
     */
    public synchronized Object getService() {
        if (service == null) {
            service = constructServiceImplementation();
        }
        return service;
    }

    public void instantiateService() {
        getService();
    }
}
