package com.up72.childrendub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.up72.childrendub.AppRun;
import com.up72.childrendub.R;
import com.up72.childrendub.model.RecordModel;
import com.up72.childrendub.widget.LoadMoreRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DubbingTest {
    private final DubRun run = new DubRun();

    @After
    public void close() {
        run.close();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void a15_previewPlaysPausesHidesTipPagesWorksAndOpensOne() throws Exception {
        run.launch();
        for (int i = 0; i < 12; i++) run.server.addWork(DubRun.PHONE, 7, new byte[8]);
        VideoPreviewActivity a = DubRun.open(VideoPreviewActivity.class, run.material(new RecordModel(), false), 0, Map.of());
        assertEquals("小猪佩奇", text(a, R.id.video_title));
        DubRun.surface(a.findViewById(R.id.source_video));
        View play = a.findViewById(R.id.play_bt);
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        a.findViewById(R.id.videoContainer).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());

        LoadMoreRecyclerView list = a.findViewById(R.id.recordedList);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
        list.scrollBy(0, 100000);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 12));
        for (int i = 0; i < 9; i++) run.server.addWork(DubRun.PHONE, 7, new byte[8]);
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        AppRun.waitFor(() -> false);
        assertEquals("the last page came", 12, list.getAdapter().getItemCount());
        list.scrollBy(0, -100000);
        list.getChildAt(0).performClick();
        assertEquals(run.server.works().get(0).get("url"), run.web().getLastLoadedUrl());

        DubRun.idle(20000);
        assertEquals(View.GONE, a.findViewById(R.id.tip_container).getVisibility());
    }
}
