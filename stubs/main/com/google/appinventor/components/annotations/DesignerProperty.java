// Stand-in for App Inventor's designer annotation: marks a property setter that the designer sets.
package com.google.appinventor.components.annotations;

public @interface DesignerProperty {
    String editorType();

    String defaultValue();

    String[] editorArgs() default {};
}
