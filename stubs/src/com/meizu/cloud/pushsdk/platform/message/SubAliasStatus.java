// Stand-in for the Meizu push SDK status class com.meizu.cloud.pushsdk.platform.message.SubAliasStatus (no registry here serves
// it): the answer to an alias subscription, as MzPushMessageReceiver reads it from the broadcast. The app reads none of it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
    private final String code;
    private final String message;
    private final String alias;

    public SubAliasStatus(String code, String message, String alias) {
        this.code = code;
        this.message = message;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "SubAliasStatus{code=" + code + ", message=" + message + ", alias=" + alias + "}";
    }
}
