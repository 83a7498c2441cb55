package com.e1c.g5rt.server.host;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogging;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the platform's component lifecycle: once the context has started it calls every
 * bean method marked {@link Activate}; when the context closes, every one marked {@link Deactivate}.
 */
@Component("Host.LifecycleInvoker")
public final class LifecycleInvoker implements ApplicationListener<ApplicationEvent> {

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent refreshed) {
            invokeAll(refreshed.getApplicationContext(), Activate.class);
        } else if (event instanceof ContextClosedEvent closed) {
            invokeAll(closed.getApplicationContext(), Deactivate.class);
        }
    }

    private static void invokeAll(ApplicationContext context, Class<? extends Annotation> marker) {
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name, false);
            if (type == null) {
                continue;
            }
            ReflectionUtils.doWithMethods(ClassUtils.getUserClass(type), method -> {
                LifecycleGroup group = method.getAnnotation(LifecycleGroup.class);
                LifecycleLogging.LOGGER.debug("@{} {}.{} (group {})", marker.getSimpleName(), name, method.getName(),
                        group == null ? "-" : group.value());
                invoke(context.getBean(name), method);
            }, method -> method.isAnnotationPresent(marker) && method.getParameterCount() == 0);
        }
    }

    private static void invoke(Object bean, Method method) {
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, bean);
    }
}
