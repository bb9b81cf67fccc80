package com.evraren.internal.event;

/**
 * The event popup as its listener sees it.
 */
public interface ISelvasEventPage {
    void setVisibility(boolean visible, int delay);
}
