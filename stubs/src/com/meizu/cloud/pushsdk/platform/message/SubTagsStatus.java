// Stand-in for the Meizu push SDK status class com.meizu.cloud.pushsdk.platform.message.SubTagsStatus (no registry here serves
// it): the answer to a tag subscription (comma-separated tags), as MzPushMessageReceiver reads it from the broadcast. The app reads none of it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
    private final String code;
    private final String message;
    private final String tags;

    public SubTagsStatus(String code, String message, String tags) {
        this.code = code;
        this.message = message;
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "SubTagsStatus{code=" + code + ", message=" + message + ", tags=" + tags + "}";
    }
}
