/*
 * Draws a square image frame over each stored face rectangle, and turns the image 10 degrees
 * further on each draw that has faces, so repeated redraws make it spin. Callers add or clear
 * DrawInfo entries through the FaceRectImp methods, and each of those methods posts an invalidate.
 * showAnimation and stopAnimation only switch which drawable resource the frame uses. The list is
 * a CopyOnWriteArrayList and the changes use postInvalidate, so callers may update faces from a
 * thread other than the UI thread while onDraw iterates.
 */
package cn.renleno.www.common.camera.faceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.renleno.www.common.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaceRectAnimationView extends View implements FaceRectImp {

    private CopyOnWriteArrayList<DrawInfo> faceRectList = new CopyOnWriteArrayList<>();
    private Context context;
    private int drawableID = R.drawable.face_back_anim;  //图片资源Id
    /**
     * Angle used for the next draw. It is reset only once it exceeds 360: 350 draws, then 360
     * draws, then 370 is reset to 0 before drawing.
     */
    private float degrees = 0.0f;

    public FaceRectAnimationView(Context context) {
        super(context);
        this.context = context;
    }

    public FaceRectAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FaceRectAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void showAnimation() {
        drawableID = R.drawable.face_back_anim;
    }

    @Override
    public void stopAnimation() {
        drawableID = R.drawable.face_back;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faceRectList != null && faceRectList.size() > 0) {
            if (degrees > 360) {
                degrees = 0.0f;
            }
            for (int i = 0; i < faceRectList.size(); i++) {
                try {
                    drawFaceRect(context, canvas, faceRectList.get(i), drawableID, degrees);
                } catch (Exception e) {
                    // a face that fails to draw is skipped
                }
            }
            // Advances only when the list is non-empty, so the rotation pauses while no face is
            // shown.
            degrees += 10;
        }
    }

    @Override
    public void clearFaceInfo() {
        faceRectList.clear();
        postInvalidate();
    }

    @Override
    public void addFaceInfo(DrawInfo drawInfo) {
        faceRectList.add(drawInfo);
        postInvalidate();
    }

    @Override
    public void addFaceInfo(List<DrawInfo> list) {
        faceRectList.addAll(list);
        postInvalidate();
    }

    /**
     * 绘制人脸框
     */
    public static void drawFaceRect(Context context, Canvas canvas, DrawInfo drawInfo, int drawableId, float degrees) {
        if (canvas != null && drawInfo != null) {
            Rect rect = drawInfo.getRect();

            // Builds a square box from the face width plus 20 px of padding on each side, ignoring
            // rect.bottom. For example, rect (100,50,200,170) becomes (80,30,220,170).
            Rect drawRect = new Rect(
                    rect.left - 20,
                    rect.top - 20,
                    rect.right + 20,
                    rect.top + (rect.right - rect.left) + 20);
            // The resource is loaded and turned into a new bitmap on every call, once for each
            // face in each frame.
            Drawable drawable = context.getResources().getDrawable(drawableId);
            Bitmap bitmap = drawableToBitmap(drawable, degrees);
            canvas.drawBitmap(bitmap, null, drawRect, new Paint());
        }


    }

    /**
     * drawable 转 bitmap
     */
    private static Bitmap drawableToBitmap(Drawable drawable, float degrees) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);

        // Opaque drawables use RGB_565 and all others use ARGB_8888, which keeps the alpha
        // channel.
        Bitmap.Config config =
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        // Rotates about the centre of the intrinsic bounds; the bitmap keeps the unrotated size,
        // so rotated corners can be clipped.
        canvas.rotate(degrees, width / 2, height / 2);
        drawable.draw(canvas);

        return bitmap;
    }
}
