// Stand-in for the push service's application base class, which is not available here.
// It adds nothing to android.app.Application.
package com.mivorio.dev842139.app996796;

public class AirBopApplication extends android.app.Application {
}
