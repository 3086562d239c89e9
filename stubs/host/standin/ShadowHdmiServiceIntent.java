/*
 * Stands in for the device's resolution of the HDMI control service's action: on the phone the app
 * binds that firmware service by its action alone (an implicit intent, as its platform allowed),
 * while Robolectric refuses every service intent without a component or package. This shadow of
 * ContextImpl lets that one action through once HdmiServiceStandIn is installed, so bindService
 * reaches the service it registers; every other service intent, and this one on a phone without
 * the service, is checked as Robolectric does (and refused).
 * Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHdmiServiceIntent extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (!HdmiServiceStandIn.ACTION.equals(service.getAction())
                || !HdmiServiceStandIn.isInstalled()) {
            super.validateServiceIntent(service);
        }
    }
}
