package com.e1c.g5.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Stand-in for the platform's i18n library: implements a {@link Localizable} interface by a proxy
 * whose methods return their {@link RuString} pattern formatted with the call's arguments.
 */
public final class LocalizableFactory {

    private static final Locale RU = Locale.forLanguageTag("ru");

    private LocalizableFactory() {
    }

    /**
     * @param type the message interface
     * @return an implementation of {@code type}
     */
    public static <T> T create(Class<T> type) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> invoke(type, self, method, args));
        return type.cast(proxy);
    }

    private static Object invoke(Class<?> type, Object self, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return type.getName() + " messages";
            }
        }
        RuString text = method.getAnnotation(RuString.class);
        if (text == null) {
            throw new UnsupportedOperationException("No @RuString on " + method);
        }
        return new MessageFormat(text.value(), RU).format(args == null ? new Object[0] : args);
    }
}
