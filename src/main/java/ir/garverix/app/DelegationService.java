package ir.garverix.app;

import services.BaseService;

/**
 * Adds no behavior of its own; everything comes from BaseService.
 */
public class DelegationService extends BaseService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
