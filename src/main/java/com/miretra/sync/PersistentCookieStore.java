package com.miretra.sync;

import android.util.Log;

import com.google.gson.Gson;
import com.miretra.utils.PreferencesManager;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * Cookie store que persiste ciertas cookies (las de sesión con ciertos nombres) para que no se borren aun despues
 * de haber cerrado la app.
 */
@Deprecated
public class PersistentCookieStore implements CookieStore {

    /**
     * Preference keys holding the Gson form of the last laravel_session and adoos_session cookies.
     */
    public static final String JSON_COOKIE_LARAVEL = "jsonCookieLaravel";
    public static final String JSON_COOKIE_ADOOS = "jsonCookieAdoos";


    private Gson mGson;
    private CookieStore mStore;

    /**
     * Restores the two saved session cookies into a fresh in-memory store, indexed by each
     * cookie's own domain.
     */
    public PersistentCookieStore() {
        mGson = new Gson();
        mStore = new CookieManager().getCookieStore();

        //Load cookies if cookies where stored
        String jsonCookieLaravel = PreferencesManager.INSTANCE.read().getString(PersistentCookieStore.JSON_COOKIE_LARAVEL,"");
        Log.d("cookies (ctor)","laravel leído: " + !jsonCookieLaravel.equals(""));
        if (!jsonCookieLaravel.equals("")){
            HttpCookie cookie = mGson.fromJson(jsonCookieLaravel, HttpCookie.class);
            mStore.add(URI.create(cookie.getDomain()), cookie);
        }
        String jsonCookieAdoos = PreferencesManager.INSTANCE.read().getString(PersistentCookieStore.JSON_COOKIE_ADOOS,"");
        Log.d("cookies (ctor)","adoos leído: " + !jsonCookieAdoos.equals(""));
        if (!jsonCookieAdoos.equals("")){
            HttpCookie cookie = mGson.fromJson(jsonCookieAdoos, HttpCookie.class);
            mStore.add(URI.create(cookie.getDomain()), cookie);
        }
    }

    /**
     * Only laravel_session and adoos_session are saved to preferences, one slot per name, so a
     * newer cookie overwrites the older one. Every cookie also goes into memory under its domain,
     * not under the request uri.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        //Example of cookie names
        //laravel_session
        //adoos_session

        String name = cookie.getName();

        if ((name.equals("laravel_session")) || (name.equals("adoos_session"))) {
            // Removes the earlier cookie of this name so the in-memory store holds only the new
            // one.
            remove(URI.create(cookie.getDomain()), cookie); //Si ya tengo un cookie de laravel o adoos guardado, lo quito antes de agregar el nuevo laravel o adoos
            String json = ""; //Serialize object to string json
            String jsonKey = "";
            if (name.equals("laravel_session")) {
                json = mGson.toJson(cookie);
                jsonKey = PersistentCookieStore.JSON_COOKIE_LARAVEL;
            }
            else {
                json = mGson.toJson(cookie);
                jsonKey = PersistentCookieStore.JSON_COOKIE_ADOOS;
            }
            // commit() writes synchronously, so the cookie is on disk before add returns.
            PreferencesManager.INSTANCE.edit().putString(jsonKey,json).commit();
        }

        //Store the cookie in the in-memory store
        mStore.add(URI.create(cookie.getDomain()), cookie);

    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return mStore.get(uri); //Retrieve cookies from the in-memory store
    }

    @Override
    public List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return mStore.getURIs();
    }

    /**
     * Only the in-memory store is affected. The saved copies stay in preferences and are reloaded
     * by the next constructor.
     */
    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return mStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        PreferencesManager.INSTANCE.edit().remove(PersistentCookieStore.JSON_COOKIE_LARAVEL).remove(PersistentCookieStore.JSON_COOKIE_ADOOS).commit();
        return mStore.removeAll();
    }

}
