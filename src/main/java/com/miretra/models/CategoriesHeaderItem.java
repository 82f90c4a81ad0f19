/*
 * AlgoliaItem subtype that adds no state or behaviour of its own.
 */
package com.miretra.models;

public class CategoriesHeaderItem extends AlgoliaItem {
}
