// Stand-in for App Inventor's runtime: the screen of the live-testing companion.
package com.google.appinventor.components.runtime;

public class ReplForm extends Form {
}
