package ir.garverix.app;

/**
 * Adds no behavior of its own; everything comes from the browser helper library's
 * DelegationService.
 */
public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
