/*
 * Stand-in for the com.sromku simple-fb library (not served by any registry), written from this
 * app's caller: SignInFragment (new SimpleFacebookConfiguration.Builder().setAppId(String)
 * .setNamespace(String).setPermissions(Permission[]).build()).
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private final String appId;
    private final Permission[] permissions;

    private SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        permissions = builder.permissions;
    }

    public String getAppId() {
        return appId;
    }

    public Permission[] getPermissions() {
        return permissions;
    }

    public static class Builder {

        private String appId;
        private Permission[] permissions = new Permission[0];

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /** The app's Open Graph namespace; a sign-in does not need it. */
        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
