// Replacement for the OpenVCall sample: one user's video stats.
package io.agora.propeller;

public class VideoInfoData {
    public final int mWidth;
    public final int mHeight;
    public final int mDelay;
    public final int mFrameRate;
    public final int mBitRate;

    public VideoInfoData(int width, int height, int delay, int frameRate, int bitRate) {
        mWidth = width;
        mHeight = height;
        mDelay = delay;
        mFrameRate = frameRate;
        mBitRate = bitRate;
    }
}
