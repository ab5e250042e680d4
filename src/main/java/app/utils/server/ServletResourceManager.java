/*
 * Servlet context listener that holds three metrics binders created elsewhere and closes each one
 * when the servlet context is destroyed, so their resources go with the context.
 */
package app.utils.server;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;

/**
 * Closes the metrics binders that hold resources when the servlet context is destroyed.
 */
public class ServletResourceManager implements ServletContextListener {

    private final JvmGcMetrics jvmGcMetrics;
    private final JvmHeapPressureMetrics jvmHeapPressureMetrics;
    private final Log4j2Metrics log4j2Metrics;

    /**
     * All three binders must be non-null, since contextDestroyed calls close on each without a
     * check.
     */
    public ServletResourceManager(JvmGcMetrics jvmGcMetrics, JvmHeapPressureMetrics jvmHeapPressureMetrics, Log4j2Metrics log4j2Metrics) {
        this.jvmGcMetrics = jvmGcMetrics;
        this.jvmHeapPressureMetrics = jvmHeapPressureMetrics;
        this.log4j2Metrics = log4j2Metrics;
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // The binders are closed in this order; an exception from one close stops the ones after
        // it from running.
        jvmGcMetrics.close();
        jvmHeapPressureMetrics.close();
        log4j2Metrics.close();
    }
}
