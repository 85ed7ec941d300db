/*
 * Custom view that draws one of two drawable bitmaps unscaled at its top-left corner, starting
 * with the on image. drowON and drowOFF swap the current bitmap and call invalidate, which
 * schedules onDraw to repaint with it.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

class ImageView extends View {
	private Bitmap imageON;
    private Bitmap imageOFF;
    private Bitmap image;	// 表示する画像
    public ImageView(Context context){                // ImageViewでcontextを渡す
         super(context);
         setBackgroundColor(Color.WHITE);
         Resources r = context.getResources();
         imageON = BitmapFactory.decodeResource(r, R.drawable.on);
         imageOFF = BitmapFactory.decodeResource(r, R.drawable.off);
         image = imageON;

    }
    @Override
    protected void onDraw(Canvas canvas){    // Canvasを用意
         // 描画位置を指定(left, top)
         canvas.drawBitmap(image, 0, 0, null);
    }
    public void drowON(){
    	// 次の描画で表示する
    	image = imageON;
    	invalidate();
    }
    public void drowOFF(){
    	image = imageOFF;
    	invalidate();
    }
}
