/*
 * Stand-in for Firebase Realtime Database's IgnoreExtraProperties (not served by any registry):
 * marks a model class whose unknown stored fields are skipped by getValue(Class).
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stored fields the class has no property for are skipped (the stand-in's mapper always does).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
