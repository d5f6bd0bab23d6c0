// Replacement for the OpenVCall sample's video grid: a ViewGroup that lays the users' video
// surfaces out in a grid, the local user first.
package io.agora.openvcall.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.agora.propeller.VideoInfoData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GridVideoViewContainer extends ViewGroup {

    /** One cell of the grid. */
    public static class UserStatusData {
        public final int mUid;
        public final SurfaceView mView;
        public VideoInfoData mVideoInfo;

        UserStatusData(int uid, SurfaceView view) {
            mUid = uid;
            mView = view;
        }
    }

    private final List<UserStatusData> items = new ArrayList<>();

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViewContainer(Context context, int localUid, HashMap<Integer, SurfaceView> uids, boolean isLandscape) {
        items.clear();
        removeAllViews();
        Map<Integer, SurfaceView> sorted = new TreeMap<>(uids);
        if (sorted.containsKey(localUid)) {
            items.add(new UserStatusData(localUid, sorted.remove(localUid)));
        }
        for (Map.Entry<Integer, SurfaceView> each : sorted.entrySet()) {
            items.add(new UserStatusData(each.getKey(), each.getValue()));
        }
        for (UserStatusData item : items) {
            if (item.mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.mView.getParent()).removeView(item.mView);
            }
            addView(item.mView);
        }
        requestLayout();
    }

    /** status: 1 hides a user's video, 0 and 2 (audio muted) show it. */
    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int localUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        if (status == null) {
            return;
        }
        for (UserStatusData item : items) {
            Integer each = status.get(item.mUid);
            if (each != null) {
                item.mView.setVisibility(each == 1 ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    public void addVideoInfo(int uid, VideoInfoData info) {
        for (UserStatusData item : items) {
            if (item.mUid == uid) {
                item.mVideoInfo = info;
            }
        }
    }

    public UserStatusData getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // The sample's container is a RecyclerView filled through an adapter; this one places its
        // children itself in a near-square grid: 3 views give ceil(sqrt 3) = 2 columns and 2 rows.
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = (count + columns - 1) / columns;
        int width = (r - l) / columns;
        int height = (b - t) / rows;
        for (int i = 0; i < count; i++) {
            int x = (i % columns) * width;
            int y = (i / columns) * height;
            getChildAt(i).layout(x, y, x + width, y + height);
        }
    }
}
