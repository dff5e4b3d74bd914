/*
 * Runs on the shared executor and deletes the files behind a FrameBufferWriter's slice list, which
 * it reads through that class's package-visible field.
 */
package com.lansosdk.box;

/**
 * 删除录制时生成的分片文件.
 */
final class CleanupTask implements Runnable {
    private FrameBufferWriter recorder;

    CleanupTask(FrameBufferWriter recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        String lastPath = null;
        for (int i = 0; i < recorder.slices.size(); i++) {
            // Consecutive slices share one file, so comparing each path with the previous one
            // deletes each file once. The comparison ignores case.
            if (lastPath == null || !lastPath.equalsIgnoreCase(recorder.slices.get(i).path)) {
                FileUtils2.deleteFile(recorder.slices.get(i).path);
                lastPath = recorder.slices.get(i).path;
            }
        }
    }
}
