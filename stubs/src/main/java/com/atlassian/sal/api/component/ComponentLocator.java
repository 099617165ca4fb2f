// Stand-in for SAL's ComponentLocator: looks host components up in the host's Spring context.
package com.atlassian.sal.api.component;

import org.springframework.beans.factory.BeanFactory;

public class ComponentLocator {
    private static BeanFactory beanFactory;

    public static void setBeanFactory(BeanFactory factory) {
        beanFactory = factory;
    }

    public static <T> T getComponent(Class<T> type) {
        return beanFactory.getBeanProvider(type).getIfAvailable();
    }
}
