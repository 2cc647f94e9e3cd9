/*
 * Reuses the passenger promotions screen unchanged, only switching the access area required to
 * DRIVER.
 */
package com.renvavik.ui.driver;

import com.renvavik.ui.passenger.PassengerPromotionsActivity;
import com.renvavik.util.RoleGuard;

public class DriverPromotionsActivity extends PassengerPromotionsActivity {

    @Override
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.DRIVER;
    }
}
