package com.miretra.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.miretra.interfaces.ContactListPageRequester;
import com.miretra.interfaces.ContactListRequester;
import com.miretra.models.Contact;
import com.miretra.tasks.RetrieveContactListTask;

import java.util.List;

import org.json.JSONObject;

/**
 * Clase para importar un gran numero de contactos.
 * En lugar de entregar todos los contactos juntos, se los entrega de a pequenios grupos (paginas).
 */

@Deprecated
public class ContactListPager implements ContactListRequester {

    private final static int DEFAULT_MAX_PAGE_SIZE = 100;

    private int maxPageSize;
    private List<Contact> contacts;
    private int fromIndex;
    private int toIndex;

    private Context context;

    private boolean endReached = false;

    private ContactListPageRequester listener;


    /**
     * Constructor.
     * @param context
     */
    public ContactListPager(Context context, int maxPageSize, ContactListPageRequester listener) {
        this.context = context;
        this.maxPageSize = maxPageSize;
        this.listener = listener;
        // The contact read starts as soon as the pager is built. Pages are available only after
        // processContactList receives a non-empty list.
        this.initialize();
    }

    public ContactListPager(Context context, ContactListPageRequester listener) {
        this(context, DEFAULT_MAX_PAGE_SIZE, listener);
    }


    /**
     * Lanza la tarea de obtener los contactos desde la PhoneBook asincronicamente.
     */
    private void initialize() {
        new RetrieveContactListTask(this).execute();
    }


    /**
     * Cuando se ejecuta la tarea de obtener los contactos, esta tarea devuelve los contactos ya obtenidos (o una lista vacia o nula en otro caso).
     * La lista de contactos obtenida se setea en esta clase, y se informa al Activity o Fragment de que ya estan los contactos cargados y listos para enviar al server.
     * @param llContactos
     */
    @Override
    public void processContactList(@Nullable List<Contact> llContactos) {
        // A null or empty list leaves contacts null and never calls onContactsReady, so
        // nextPageRaw keeps returning null.
        if ( llContactos != null && !llContactos.isEmpty()) {
            this.contacts = llContactos;
            this.fromIndex = 0;
            // toIndex is exclusive and capped at the list size. For example, 30 contacts with
            // pages of 100 give a single page [0, 30).
            this.toIndex = Math.min(this.fromIndex + maxPageSize, this.contacts.size());
            this.listener.onContactsReady();
        }
    }

    /**
     * Metodo que obtiene el contexto actual. Necesario para la tarea que obtiene los contactos asincronicamente.
     * @return
     */
    @Override
    public Context getContext() {
        return this.context;
    }


    /**
     * Este metodo, una vez que esta cargada la lista completa de contactos, puede ser llamado tantas veces como se quiera y como se necesite,
     * y va obteniendo pequenios bloques de contactos hasta llegar al final de la lista,
     * con un limite maximo que haya sido elegido al construir esta clase (por default son 100).
     * Al extraer el ultimo bloque pone en true el flag de endReached para que los demas sepan; si se llama despues, devuelve una lista nula.
     * Notar que si aun no estan cargados los contactos (aun no se termino de obtenerlos) entonces devuelve una lista nula.
     * @return
     */
    public List<Contact> nextPageRaw() {
        if ( this.contacts == null || endReached()) {
            return null;
        }
        // With 250 contacts and pages of 100, successive calls return [0,100), [100,200), then
        // [200,250). After the third call fromIndex is 250 and endReached becomes true.
        List<Contact> nextPage = contacts.subList(this.fromIndex, this.toIndex);  // La sublista es una vista de la lista original (la lista de la que se informa con processContactList)
        this.fromIndex = this.toIndex;
        this.toIndex = Math.min(this.fromIndex + maxPageSize, this.contacts.size());
        if (this.fromIndex >= this.contacts.size()) {
            this.endReached = true;
        }
        return nextPage;
    }


    /**
     * Devuelve un JSONObject con la siguiente "pagina" para enviar.
     * Para prepararlo llama a nextPageRaw(), que devolvera un bloque de contactos como una lista normal, pero si se quiere enviarlo al server,
     * entonces hay que darle el formato de address book, lo cual esta ya hecho en Contact.listToAddressBookJson().
     * @return
     */
    public JSONObject nextPageAsAddressBook() {
        // This returns null both before the contacts are loaded and after the last page, so null
        // alone does not mean the end. Check endReached() to tell them apart.
        List<Contact> nextPage = this.nextPageRaw();
        if (nextPage == null) {
            return null;
        }
        JSONObject packet = Contact.listToAddressBookJson(nextPage);
        return packet;
    }

    /**
     * Informa si ya se han leido todos los contactos de la PhoneBook.
     * Notar que si nunca se han extraido aun los contactos, entonces este valor sera false.
     * @return
     */
    public boolean endReached() {
        return this.endReached;
    }
}
