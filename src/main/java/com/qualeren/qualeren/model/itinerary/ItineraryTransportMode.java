package com.qualeren.qualeren.model.itinerary;

/**
 * Type de transport.
 */
public enum ItineraryTransportMode {
    /**
     * Each index equals the constant's ordinal, running from 0 to 5.
     */
    TRAIN(0),
    RER(1),
    METRO(2),
    TRAMWAY(3),
    BUS(4),
    VOITURE(5);

    // L'index associé au mode de transport
    public int index;

    ItineraryTransportMode(int index) {
        this.index = index;
    }
}
