// Stand-in for App Inventor's block annotation: marks an event that the blocks receive.
package com.google.appinventor.components.annotations;

public @interface SimpleEvent {
    String description() default "";
}
