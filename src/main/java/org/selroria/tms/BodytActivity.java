/*
 * Opens the service's "bodyt" page with its title through WebPageActivity.
 */
package org.selroria.tms;

public class BodytActivity extends WebPageActivity {
    public BodytActivity() {
        super(R.string.title_bodyt, "bodyt");
    }
}
