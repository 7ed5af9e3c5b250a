/*
 * Stand-in for Google Play services' Nearby subscription options (see MessagesClient).
 */
package com.google.android.gms.nearby.messages;

/**
 * Holds only a strategy; Play services also accepts filters and callbacks.
 */
public final class SubscribeOptions {
    private final Strategy strategy;

    private SubscribeOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.BLE_ONLY;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy);
        }
    }
}
