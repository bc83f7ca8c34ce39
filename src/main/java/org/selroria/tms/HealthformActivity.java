/*
 * Opens the service's "healthform" page with its title through WebPageActivity.
 */
package org.selroria.tms;

public class HealthformActivity extends WebPageActivity {
    public HealthformActivity() {
        super(R.string.title_healthform, "healthform");
    }
}
