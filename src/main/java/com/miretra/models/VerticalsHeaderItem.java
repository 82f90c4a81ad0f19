/*
 * Subclass of AlgoliaItem that adds no fields or methods of its own.
 */
package com.miretra.models;

public class VerticalsHeaderItem extends AlgoliaItem {
}
