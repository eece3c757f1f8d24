package app.insider.push;

import android.view.View;

/**
 * On every click, onClick casts host to InAppMessage, so a host of any other InAppHost type throws
 * ClassCastException there.
 */
public class InAppClickListener implements View.OnClickListener {
    public final InAppHost host;
    public final InAppView.ButtonInfo button;

    /**
     * Click listener for in-app button clicks
     *
     * @param host   Inapp object
     * @param button gets the InAppView.ButtonInfo information
     */
    public InAppClickListener(InAppHost host, InAppView.ButtonInfo button) {
        this.host = host;
        this.button = button;
    }

    /**
     * Passes the button action to the in-app after onClick action is performed.
     *
     * @param v gets the view
     */
    @Override
    public void onClick(View v) {
        ((InAppMessage) host).onButtonClick(5, 10, button.action);
    }
}
