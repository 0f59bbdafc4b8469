// Stand-in for App Inventor's runtime: hands a component's event to its screen.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        // A visible component fails this cast here, unlike App Inventor, whose dispatcher accepts
        // any component.
        return ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
    }
}
