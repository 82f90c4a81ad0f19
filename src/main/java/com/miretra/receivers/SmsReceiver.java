/*
 * An empty class marked deprecated, with no members or behaviour.
 */
package com.miretra.receivers;

@Deprecated
public class SmsReceiver {}
