package com.miretra.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Firebase auxiliary item class
 */
@IgnoreExtraProperties
public class FirebaseItem extends ApiItem {
}
