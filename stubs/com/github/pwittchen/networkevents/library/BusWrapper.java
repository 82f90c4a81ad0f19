/*
 * Stand-in for the networkevents library's BusWrapper (not served by any registry): the bus that
 * NetworkEvents posts its events on; the app implements it over its own event bus.
 */
package com.github.pwittchen.networkevents.library;

/**
 * The bus that connectivity events are posted on, and that subscribers register with.
 */
public interface BusWrapper {

    void register(Object object);

    void unregister(Object object);

    void post(Object event);
}
