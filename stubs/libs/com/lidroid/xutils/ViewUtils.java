// Stand-in for ViewUtils (xUtils 2): binds @ViewInject fields and @OnClick methods by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    public static void inject(Activity activity) {
        bind(activity, activity, null);
    }

    public static void inject(Object handler, View root) {
        bind(handler, null, root);
    }

    private static View find(Activity activity, View root, int id) {
        return activity != null ? activity.findViewById(id) : root.findViewById(id);
    }

    private static void bind(final Object handler, Activity activity, View root) {
        for (Class<?> c = handler.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) continue;
                f.setAccessible(true);
                try {
                    f.set(handler, find(activity, root, vi.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            for (final Method m : c.getDeclaredMethods()) {
                OnClick oc = m.getAnnotation(OnClick.class);
                if (oc == null) continue;
                m.setAccessible(true);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            m.invoke(handler, v);
                        } catch (InvocationTargetException e) {
                            Throwable t = e.getCause();
                            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                for (int id : oc.value()) {
                    View v = find(activity, root, id);
                    if (v != null) v.setOnClickListener(listener);
                }
            }
        }
    }

    private static boolean isFramework(Class<?> c) {
        String n = c.getName();
        return n.startsWith("android.") || n.startsWith("androidx.") || n.startsWith("java.") || n.startsWith("javax.");
    }
}
