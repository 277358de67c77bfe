/*
 * Application subclass that adds nothing to the platform defaults.
 */
package base.app.core;

import android.app.Application;

public class BaseApplication extends Application {
}
