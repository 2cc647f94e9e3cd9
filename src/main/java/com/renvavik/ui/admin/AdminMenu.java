/*
 * Holds the fixed table of admin menu entries, each pairing a title string resource with the
 * activity class it opens. ITEMS keeps sixteen entries in declaration order, and each Item exposes
 * titleRes and activity as final fields for whoever builds the menu.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;

/**
 * Itens do menu administrativo.
 */
public final class AdminMenu {

    /**
     * An immutable pair of a title resource id and a target activity class. The constructor is
     * package-private, so only code in this package can create entries.
     */
    public final static class Item {
        public final int titleRes;
        public final Class<?> activity;

        Item(int titleRes, Class<?> activity) {
            this.titleRes = titleRes;
            this.activity = activity;
        }
    }

    /**
     * To add a screen, add an Item here with its title resource and activity class.
     */
    public static final Item[] ITEMS = new Item[] {
        new Item(R.string.admin_menu_drivers, AdminDriversListActivity.class),
        new Item(R.string.admin_menu_driver_search, AdminDriverSearchActivity.class),
        new Item(R.string.admin_menu_debts, AdminDebtsActivity.class),
        new Item(R.string.admin_menu_referrals, AdminReferralsActivity.class),
        new Item(R.string.admin_menu_pricing, AdminPricingActivity.class),
        new Item(R.string.admin_menu_deletion, AdminDeletionQueueActivity.class),
        new Item(R.string.admin_menu_stats, AdminStatsActivity.class),
        new Item(R.string.admin_menu_encontre, AdminEncontreMeActivity.class),
        new Item(R.string.admin_menu_training, AdminTrainingActivity.class),
        new Item(R.string.admin_menu_switch, AdminSwitchAccountsActivity.class),
        new Item(R.string.admin_menu_whatsapp_queue, AdminWhatsappQueueActivity.class),
        new Item(R.string.admin_menu_publicity, AdminPublicityActivity.class),
        new Item(R.string.admin_menu_integrations, AdminIntegrationsActivity.class),
        new Item(R.string.admin_menu_messaging, AdminMessagingActivity.class),
        new Item(R.string.admin_menu_recordings, AdminRecordingsActivity.class),
        new Item(R.string.admin_menu_driver_stats, AdminDriverStatsActivity.class),
    };

    /**
     * The private constructor means the class is used only for its static table.
     */
    private AdminMenu() {
    }
}
