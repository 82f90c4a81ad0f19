/*
 * Two calls that show or hide a quick message view.
 */
package com.miretra.interfaces;

public interface QuickMessageSender {
    void showView();
    void hideView();
}
