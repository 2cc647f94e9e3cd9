package com.renvavik.ui.passenger;

import com.renvavik.ui.EncontreMeBaseActivity;
import com.renvavik.util.RoleGuard;

/**
 * Shared screen; this subclass only limits access to the PASSENGER area.
 */
public class PassengerEncontreMeActivity extends EncontreMeBaseActivity {

    @Override
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.PASSENGER;
    }
}
