// Stand-in for the push-notification service's application base class: a plain Application, since
// the push service is not part of this app.
package com.velvibex.jekafo.mali;

import android.app.Application;

public class AirBopApplication extends Application {
}
