/*
 * A SurfaceView whose drawing is clipped to the largest circle centered in its measured size.
 * onMeasure sets the center and radius, and draw builds the circular path from them the first time
 * it runs. A 600x800 view gives center (300, 400) and radius 300.
 */
package com.solvano.uni.modules.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

/**
 * @description :识别用显示：圆形
 */
public class FaceSurfaceView extends SurfaceView {

    private Point centerPoint;//中心点
    private int radius;//半径
    private Path clipPath; //剪切路径


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // ">> 1" halves each dimension to find the center.
        centerPoint = new Point(widthSize >> 1, heightSize >> 1);
        // The radius is the smaller half-size, so the circle fits inside both dimensions.
        radius = centerPoint.x > centerPoint.y ? centerPoint.y : centerPoint.x;
        setMeasuredDimension(widthSize, heightSize);
    }

    public FaceSurfaceView(Context context) {
        super(context);
    }


    /**
     * 圆形剪切
     */
    @Override
    public void draw(Canvas canvas) {
        // The path is built only on the first draw. A later re-measure changes the center and
        // radius but not the cached circle, and draw needs onMeasure to have run first.
        if (clipPath == null) {//初始化裁剪的范围
            clipPath = new Path();
            clipPath.addCircle(centerPoint.x, centerPoint.y, radius, Path.Direction.CCW);//逆时针方向
        }

        //注意顺序，先剪切再调用super.draw
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(clipPath);
        } else {//低版本直接传入REPLACE
            // On older versions REPLACE discards any clip already on the canvas, while the plain
            // overload used above intersects with it.
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        }
        super.draw(canvas);

    }

}
