/*
 * Opens the service's "feedback" page with its title through WebPageActivity.
 */
package org.selroria.tms;

public class FeedbackActivity extends WebPageActivity {
    public FeedbackActivity() {
        super(R.string.title_feedback, "feedback");
    }
}
