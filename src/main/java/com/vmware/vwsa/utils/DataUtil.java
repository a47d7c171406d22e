/*
 * Gson- and reflection-based helpers for moving data between objects. Type conversion and deep
 * cloning go through a JSON round trip, while update merges the non-null fields of one object into
 * another.
 */
package com.vmware.vwsa.utils;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class DataUtil {
    private static final Logger log = LoggerFactory.getLogger(DataUtil.class);

    public static final Gson gson = new Gson();

    /**
     * Passed to update so static and final fields are never written.
     */
    public static final ReflectionUtils.FieldFilter EXCLUDE_STATIC_OR_FINAL = field -> {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
    };

    public static <T> T dto2doc(Object dto, Class<T> type) {
        return gson.fromJson(gson.toJson(dto), type);
    }

    /**
     * Fields are matched by name only; the returned list holds the update object's Field
     * instances, not the base's, for each value actually written.
     */
    public static List<Field> update(Object base, final Object updates) {
        final Class baseType = base.getClass();
        final Class updateType = updates.getClass();
        final List<Field> changed = new ArrayList<>();

        ReflectionUtils.doWithFields(updateType, field -> {
            try {
                field.setAccessible(true);
                Object newVal = field.get(updates);

                // A null in updates means "leave unchanged", so update cannot set a base field to
                // null.
                if (newVal == null) {
                    return;
                }

                // When base has no field of this name, findField returns null and the resulting
                // NullPointerException is caught below, so that field is skipped.
                Field baseField = ReflectionUtils.findField(baseType, field.getName());
                baseField.setAccessible(true);
                Object existingVal = baseField.get(base);

                if (newVal.equals(existingVal)) {
                    // No change
                    return;
                }

                baseField.set(base, newVal);
                changed.add(field);
            } catch (Throwable t) {
                // A failing field is only logged, so the remaining fields are still processed.
                log.info("Fail setting field: {}.{}, type={}, error={}",
                        base.getClass(), field.getName(), field.getType(), LogHelper.getCause(t));
            }
        }, EXCLUDE_STATIC_OR_FINAL);

        return changed;
    }

    public static <T> T deepClone(final T object) {
        // Clone through a JSON round trip
        return (T) gson.fromJson(gson.toJson(object), object.getClass());
    }
}
