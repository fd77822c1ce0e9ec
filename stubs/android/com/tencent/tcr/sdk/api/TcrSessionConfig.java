/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.TcrSessionConfig: a session's settings, here
 * its observer.
 */
package com.tencent.tcr.sdk.api;

public class TcrSessionConfig {
    final TcrSession.Observer observer;

    private TcrSessionConfig(Builder builder) {
        observer = builder.observer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private TcrSession.Observer observer;

        public Builder observer(TcrSession.Observer observer) {
            this.observer = observer;
            return this;
        }

        public TcrSessionConfig build() {
            return new TcrSessionConfig(this);
        }
    }
}
