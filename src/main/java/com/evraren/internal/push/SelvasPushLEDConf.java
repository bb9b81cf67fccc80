package com.evraren.internal.push;

/**
 * The notification light: its colour and its on and off times in milliseconds.
 */
public class SelvasPushLEDConf {

    public final int ledARGB;
    public final int ledOn;
    public final int ledOff;

    public SelvasPushLEDConf(int ledARGB, int ledOn, int ledOff) {
        this.ledARGB = ledARGB;
        this.ledOn = ledOn;
        this.ledOff = ledOff;
    }
}
