/*
 * AlgoliaItem subtype with no members, told apart from other items only by its type.
 */
package com.miretra.models;

public class RateAppItem extends AlgoliaItem {

}
