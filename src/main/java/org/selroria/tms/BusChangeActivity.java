/*
 * Opens the service's "buschange" page with its title through WebPageActivity.
 */
package org.selroria.tms;

public class BusChangeActivity extends WebPageActivity {
    public BusChangeActivity() {
        super(R.string.title_buschange, "buschange");
    }
}
