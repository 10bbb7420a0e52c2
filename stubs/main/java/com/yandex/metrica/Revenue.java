// Stand-in for AppMetrica's Revenue: a purchase to report, price in micros.
package com.yandex.metrica;

import java.util.Currency;

public final class Revenue {
    public final long priceMicros;
    public final Currency currency;
    public final Integer quantity;
    public final String productID;
    public final String payload;

    private Revenue(Builder b) {
        priceMicros = b.priceMicros;
        currency = b.currency;
        quantity = b.quantity;
        productID = b.productID;
        payload = b.payload;
    }

    public static Builder newBuilderWithMicros(long priceMicros, Currency currency) {
        return new Builder(priceMicros, currency);
    }

    public static final class Builder {
        private final long priceMicros;
        private final Currency currency;
        private Integer quantity;
        private String productID;
        private String payload;

        private Builder(long priceMicros, Currency currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public Builder withProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder withPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Revenue build() {
            return new Revenue(this);
        }
    }

    @Override
    public String toString() {
        return "Revenue{priceMicros=" + priceMicros + ", currency=" + currency + ", quantity=" + quantity
                + ", productID=" + productID + ", payload=" + payload + "}";
    }
}
