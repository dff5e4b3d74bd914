package com.lansosdk.box;

/** The box's checks of the device. */
final class LanSoEditorBox {
    private static volatile boolean micUnavailable;

    static void onMicUnavailable() {
        micUnavailable = true;
    }

    /** Runs AudioRecordProbe on this thread: true when the microphone opened and gave samples. */
    static synchronized boolean checkMic() {
        micUnavailable = false;
        new AudioRecordProbe().run();
        return !micUnavailable;
    }
}
