/*
 * Builds presenters for a page through one shared PresenterFactory. That factory must be set with
 * setFactory before bind, before bindFields, and before any BasePresenter is built for a view that
 * is not a Context. bind creates the listed types, and bindFields fills the page's null
 * presenter-interface fields by reflection. Both hand each new presenter to the page's
 * addPresenter.
 */
package com.melvaren.app.presenter;

import com.melvaren.app.presenter.impl.PresenterFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 描述：页面与presenter的绑定器
 */
public class PresenterBinder {

    /**
     * 持有presenter的页面
     */
    public interface Host {
        void addPresenter(IPresenter presenter);
    }

    /**
     * Static and shared by every page; it is null until setFactory is called.
     */
    private static PresenterFactory factory;

    public static void setFactory(PresenterFactory presenterFactory) {
        factory = presenterFactory;
    }

    public static PresenterFactory getFactory() {
        return factory;
    }

    /**
     * 创建各个presenter并交给页面
     */
    @SafeVarargs
    public static void bind(Object view, Class<? extends IPresenter>... types) {
        for (Class<? extends IPresenter> type : types) {
            IPresenter presenter = factory.create(type, view);
            // A type with no registered implementation or no matching constructor yields null and
            // is skipped. The view must implement Host, or the cast throws ClassCastException.
            if (presenter != null) {
                ((Host) view).addPresenter(presenter);
            }
        }
    }

    /**
     * 为页面声明了却没有绑定的presenter字段创建presenter, 从页面类一直查到stopClass(不含)
     */
    public static void bindFields(Host view, Class<?> stopClass) {
        // Walks up the superclass chain from the page class; if stopClass is not an ancestor, the
        // walk runs through Object to the end.
        for (Class<?> c = view.getClass(); c != null && c != stopClass; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> type = field.getType();
                // Only instance fields whose declared type is an interface extending IPresenter
                // are considered; fields typed as concrete presenter classes are skipped.
                if (Modifier.isStatic(field.getModifiers()) || !type.isInterface()
                        || !IPresenter.class.isAssignableFrom(type)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Fields that are already set are left alone, so a second call creates nothing
                    // new.
                    if (field.get(view) == null) {
                        @SuppressWarnings("unchecked")
                        IPresenter presenter = factory.create((Class<? extends IPresenter>) type, view);
                        if (presenter != null) {
                            field.set(view, presenter);
                            view.addPresenter(presenter);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
