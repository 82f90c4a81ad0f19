/*
 * Controls three quick-action panels for an item (call, message and make offer), each with a show
 * method, an open-state query and a close method.
 */
package com.miretra.interfaces;

import com.miretra.models.Item;

public interface IQuickMessage {
    void showCallUserPanel(Item item);
    void showMessagePanel(Item item);
    void showMakeOfferPanel(Item item);

    boolean isMessagePanelOpen();
    boolean isCallUserPanelOpen();
    boolean isMakeOfferPanelOpen();

    void closeMessagePanel();
    void closeCallUserPanel();
    void closeMakeOfferPanel();
}
