// Stand-in for App Inventor's block annotation: marks a property block.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    String description() default "";
}
