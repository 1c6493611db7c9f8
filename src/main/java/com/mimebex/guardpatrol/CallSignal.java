/*
 * Message stored under the calls node of its receiver. Firebase fills it through the no-argument
 * constructor and its public fields.
 */
package com.mimebex.guardpatrol;

/**
 * One call signal under calls/<uid>: type is "offer", "answer" or "end"; data carries the SDP text.
 */
public class CallSignal {
    public String type;
    public String senderId;
    public boolean isVideo;
    public String data;

    public CallSignal() {}

    public CallSignal(String type, String senderId, boolean isVideo, String data) {
        this.type = type;
        this.senderId = senderId;
        this.isVideo = isVideo;
        this.data = data;
    }
}
