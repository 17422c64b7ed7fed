/*
 * An empty Application subclass that adds nothing to the platform's Application.
 */
package base;

public class BaseApplication extends android.app.Application {
}
