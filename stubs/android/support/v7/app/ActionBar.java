// Stand-in for the shrunk support-library ActionBar the code was built against: its calls hand on
// to the platform action bar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(final android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the home area. */
    public void a() {
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /** Shows or hides the title. */
    public void c(final boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Shows the title again once it is set. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows the up arrow. */
    public void setDisplayHomeAsUpEnabled(final boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Makes the home button clickable. */
    public void setHomeButtonEnabled(final boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void setTitle(final CharSequence title) {
        actionBar.setTitle(title);
    }
}
