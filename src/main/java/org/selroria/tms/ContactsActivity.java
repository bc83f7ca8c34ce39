/*
 * Opens the service's "contacts" page with its title through WebPageActivity.
 */
package org.selroria.tms;

public class ContactsActivity extends WebPageActivity {
    public ContactsActivity() {
        super(R.string.title_contacts, "contacts");
    }
}
