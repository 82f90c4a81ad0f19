/*
 * Declares an activity that adds nothing to TrackedActivity's inherited behaviour.
 */
package com.miretra.activities;

public class OnfidoActivity extends TrackedActivity {
}
