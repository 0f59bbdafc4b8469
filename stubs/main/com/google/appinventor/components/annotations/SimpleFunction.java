// Stand-in for App Inventor's block annotation: marks a function block.
package com.google.appinventor.components.annotations;

public @interface SimpleFunction {
    String description() default "";
}
