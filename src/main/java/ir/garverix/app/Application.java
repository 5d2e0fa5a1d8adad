/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package ir.garverix.app;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
