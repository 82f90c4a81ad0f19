/*
 * Holds no data; the class type alone conveys it.
 */
package com.miretra.events;

public class MostVisitedCategoriesUpdatedEvent {
    public MostVisitedCategoriesUpdatedEvent() {
    }
}
