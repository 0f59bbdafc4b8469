// Stand-in for App Inventor's runtime: a component shown by a view, such as an arrangement.
package com.google.appinventor.components.runtime;

import android.view.View;

public abstract class AndroidViewComponent implements Component {
    public abstract View getView();
}
