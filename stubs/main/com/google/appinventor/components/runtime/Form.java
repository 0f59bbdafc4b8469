// Stand-in for App Inventor's runtime: a screen, an Activity that is the container of its
// components. A screen handles the events of its components in dispatchEvent, as its blocks would.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Activity $context() {
        return this;
    }

    /**
     * Returns true when a block handled the event; a screen without blocks handles none.
     */
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
        return false;
    }
}
