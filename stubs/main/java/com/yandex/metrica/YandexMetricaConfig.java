// Stand-in for AppMetrica's YandexMetricaConfig: the API key and switches given to YandexMetrica.activate.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    public final String apiKey;
    public final Boolean statisticsSending;
    public final Boolean crashReporting;
    public final Boolean nativeCrashReporting;
    public final Boolean locationTracking;
    public final Boolean logs;

    private YandexMetricaConfig(Builder b) {
        apiKey = b.apiKey;
        statisticsSending = b.statisticsSending;
        crashReporting = b.crashReporting;
        nativeCrashReporting = b.nativeCrashReporting;
        locationTracking = b.locationTracking;
        logs = b.logs;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private Boolean statisticsSending, crashReporting, nativeCrashReporting, locationTracking, logs;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withStatisticsSending(boolean value) {
            statisticsSending = value;
            return this;
        }

        public Builder withCrashReporting(boolean value) {
            crashReporting = value;
            return this;
        }

        public Builder withNativeCrashReporting(boolean value) {
            nativeCrashReporting = value;
            return this;
        }

        public Builder withLocationTracking(boolean value) {
            locationTracking = value;
            return this;
        }

        public Builder withLogs() {
            logs = true;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }

    @Override
    public String toString() {
        return "YandexMetricaConfig{apiKey=" + apiKey + ", statisticsSending=" + statisticsSending + ", crashReporting="
                + crashReporting + ", nativeCrashReporting=" + nativeCrashReporting + ", locationTracking="
                + locationTracking + ", logs=" + logs + "}";
    }
}
