/*
 * Empty class with no members.
 */
package com.miretra.utils;

public class AdsManager {
}
