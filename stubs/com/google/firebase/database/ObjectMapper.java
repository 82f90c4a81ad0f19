/*
 * Stand-in helper for Firebase Realtime Database (not served by any registry): turns a stored
 * value into the class that DataSnapshot.getValue(Class) asks for.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A map becomes a new instance (no-argument constructor) filled key by key through a public setter
 * named after the key, else a public field of that name, else (when the class has a public getter
 * for it) its own field of that name; keys the class lacks are skipped. Numbers
 * are narrowed or widened to the property's type.
 */
final class ObjectMapper {

    private ObjectMapper() {
    }

    static Object convert(Object value, Type type) {
        Class<?> target = rawClass(type);
        if (value == null) {
            if (target.isPrimitive()) {
                // Failures here are plain RuntimeExceptions, where the public SDK throws
                // DatabaseException.
                throw new RuntimeException("Can't convert null to primitive " + target.getName());
            }
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (target == int.class || target == Integer.class) {
                // A number outside the int range wraps silently through intValue here, where the
                // public SDK throws for it.
                return number.intValue();
            }
            if (target == long.class || target == Long.class) {
                return number.longValue();
            }
            if (target == double.class || target == Double.class) {
                return number.doubleValue();
            }
            if (target == float.class || target == Float.class) {
                return number.floatValue();
            }
            if (target == short.class || target == Short.class) {
                return number.shortValue();
            }
        }
        if (value instanceof Boolean && target == boolean.class) {
            return value;
        }
        if (value instanceof String && target.isEnum()) {
            return enumValue(target, (String) value);
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(target) && target != Object.class) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) value;
            return toObject(fields, target);
        }
        if (value instanceof List && List.class.isAssignableFrom(target)) {
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(convert(element, elementType));
            }
            return list;
        }
        if (target.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                + " to " + target.getSimpleName());
    }

    private static Object toObject(Map<String, Object> fields, Class<?> type) {
        Object object;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            setProperty(object, entry.getKey(), entry.getValue());
        }
        return object;
    }

    private static void setProperty(Object object, String name, Object value) {
        if (name.isEmpty()) {
            return;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method method : object.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    method.invoke(object, convert(value, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
            Field field = object.getClass().getField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(object, convert(value, field.getGenericType()));
            }
        } catch (NoSuchFieldException e) {
            // A key with no setter, public field or getter is dropped silently here, where the
            // public SDK logs a warning for it unless the class carries IgnoreExtraProperties.
            setGetterField(object, name, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set property " + name, e);
        }
    }

    /**
     * A property with a public getter but neither setter nor public field is assigned to the
     * class's own field of that name, whatever its access; other keys are skipped.
     */
    private static void setGetterField(Object object, String name, Object value) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        boolean hasGetter = false;
        for (Method method : object.getClass().getMethods()) {
            if ((method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))
                    && method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())) {
                hasGetter = true;
            }
        }
        for (Class<?> type = object.getClass(); hasGetter && type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(object, convert(value, field.getGenericType()));
                }
                return;
            } catch (NoSuchFieldException e) {
                // Declared further up, if at all.
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not set property " + name, e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> target, String name) {
        return Enum.valueOf((Class) target, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}
