/*
 * Copies property values from one object into another by reflection. override() copies public
 * fields and getter/setter pairs unconditionally. update() and updateUnsafe() copy every
 * non-static field, private ones too, but skip values that count as unset. Every method returns
 * the target object so calls can be chained.
 */
package com.vmware.vwsa.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class ObjUtil {
    public static <T> T override(T from, T to) {
        // public fields
        Field[] fields = from.getClass().getDeclaredFields();
        // Only fields declared on from's own class are seen, not inherited ones; names with '$'
        // are skipped to leave out synthetic fields.
        for (Field f : fields) {
            if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && f.getName().indexOf('$') < 0) {
                try {
                    Object v = f.get(from);
                    // The field is looked up by name on to's class, so a to whose class lacks it
                    // raises NoSuchFieldException, wrapped in RuntimeException.
                    Field f2 = to.getClass().getDeclaredField(f.getName());
                    f2.set(to, v);
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    throw new RuntimeException("How could this be?", e);
                }
            }
        }

        // getters and setters
        Method[] methods = from.getClass().getDeclaredMethods();
        Class<?> toClass = to.getClass();
        for (Method m : methods) {
            if (Modifier.isPublic(m.getModifiers())) {
                String name = m.getName();
                if (name.startsWith("get")) {
                    String setterName = "set" + name.substring(3);
                    try {
                        // The setter must take exactly the getter's return type; if none matches,
                        // that getter is skipped.
                        var setter = ClassUtils.getMethodIfAvailable(toClass, setterName, m.getReturnType());
                        if (setter != null) {
                            Object v = m.invoke(from);
                            setter.invoke(to, v);
                        }
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("Mismatched object setter/getter", e);
                    }
                }
            }
        }
        return to;
    }

    /**
     * copy each field of b that is not null into a
     *
     * @param a  object a
     * @param b  object b
     * @param <T> T
     */
    public static <T> T update(T a, T b) {
        return update(a, b, true);
    }


    public static <T> T updateUnsafe(T a, Object b) {
        return update(a, b, false);
    }

    /**
     * copy each field of b that is not null into a
     *
     * @param a  object a
     * @param b  object b
     * @param strict  require a and b to be of the same class
     * @param <T> T
     */
    private static <T> T update(T a, Object b, boolean strict) {
        Class<?> type = a.getClass();
        // In strict mode both objects must have the exact same runtime class; a subclass instance
        // is rejected.
        if (strict && type != b.getClass())
            throw new RuntimeException("Updating object with different classes");

        // doWithFields walks a's class and its superclasses, so inherited fields are copied as
        // well.
        ReflectionUtils.doWithFields(type, field -> {
            Object v = getNonEmpty(field, b, strict);
            if (v == null)
                return;
            try {
                field.setAccessible(true);
                field.set(a, v);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }, field -> !Modifier.isStatic(field.getModifiers()));

        return a;
    }

    private static Object getNonEmpty(Field f, Object o, boolean strict) {
        if (!strict) {
            // In non-strict mode b's field is found by name in b's class hierarchy; fields b lacks
            // are skipped.
            f = ReflectionUtils.findField(o.getClass(), f.getName());
            if (f == null)
                return null;
        }
        Object v;
        try {
            f.setAccessible(true);
            v = f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (v == null)
            return null;

        // Only boxed Integer fields treat 0 as unset: a.count=5 and b.count=0 keeps 5 for an
        // Integer field, but a primitive int field is overwritten with 0. Null values are never
        // copied, so update cannot clear a field.
        if (f.getType().equals(Integer.class)) {
            if ((Integer) v == 0) // 0 means not set
                return null;
        }
        return v;
    }
}
