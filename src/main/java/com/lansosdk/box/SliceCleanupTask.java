/*
 * Runs on the shared executor and deletes the files behind a FrameSliceWriter's slice list, which
 * it reads through that class's package-visible field.
 */
package com.lansosdk.box;

/**
 * 删除写入时生成的分片文件.
 */
final class SliceCleanupTask implements Runnable {
    private FrameSliceWriter writer;

    SliceCleanupTask(FrameSliceWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        String lastPath = null;
        for (int i = 0; i < writer.slices.size(); i++) {
            // Consecutive slices share one file, so comparing with the previous path deletes each
            // file once. The comparison ignores case.
            if (lastPath == null || !lastPath.equalsIgnoreCase(writer.slices.get(i).path)) {
                FileUtils2.deleteFile(writer.slices.get(i).path);
                lastPath = writer.slices.get(i).path;
            }
        }
    }
}
