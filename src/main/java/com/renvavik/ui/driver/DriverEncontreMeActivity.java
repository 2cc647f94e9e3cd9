/*
 * Reuses the shared EncontreMe screen and changes only the role area it requires, to DRIVER.
 */
package com.renvavik.ui.driver;

import com.renvavik.ui.EncontreMeBaseActivity;
import com.renvavik.util.RoleGuard;

public class DriverEncontreMeActivity extends EncontreMeBaseActivity {

    @Override
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.DRIVER;
    }
}
