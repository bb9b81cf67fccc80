package com.evraren.internal.event;

/**
 * The game's listener for an event popup.
 */
public interface SelvasEventPopupListener {
    void onLoad(ISelvasEventPage page, int bannerId, boolean success);

    void onFinish(int bannerId, boolean isChecked, boolean b);
}
