package com.renvavik.ui.passenger;

import com.renvavik.ui.driver.DriverAccountDeletionActivity;
import com.renvavik.util.RoleGuard;

/**
 * Shared screen; this subclass only limits access to the PASSENGER area.
 */
public class PassengerAccountDeletionActivity extends DriverAccountDeletionActivity {

    @Override
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.PASSENGER;
    }
}
