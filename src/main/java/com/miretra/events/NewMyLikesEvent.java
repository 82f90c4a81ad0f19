/*
 * Has no members beyond the implicit default constructor.
 */
package com.miretra.events;

public class NewMyLikesEvent {

}
