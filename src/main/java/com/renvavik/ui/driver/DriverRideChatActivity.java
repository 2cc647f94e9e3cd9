package com.renvavik.ui.driver;

import com.renvavik.R;
import com.renvavik.ui.passenger.PassengerRideChatActivity;
import com.renvavik.util.RoleGuard;

/** Chat da corrida do lado do motorista: the passenger's chat screen, from the other side; extra "ride_id". */
public class DriverRideChatActivity extends PassengerRideChatActivity {

    @Override
    protected RoleGuard.Area chatArea() {
        return RoleGuard.Area.DRIVER;
    }

    @Override
    protected int chatTitle() {
        return R.string.driver_chat_title;
    }

    /** Only the passenger's messages carry "passageiro"; any other side is the driver's own. */
    @Override
    protected boolean isOwnSide(String side) {
        return !"passageiro".equals(side);
    }

    @Override
    protected String otherLabel() {
        return "Passageiro: ";
    }
}
