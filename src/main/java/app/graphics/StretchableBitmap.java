/*
 * Holds one bitmap, optionally cropped and wrapped as a nine-patch, and draws it into an area of a
 * Canvas under one of several numbered placement modes. setPadding sets a crop rectangle and
 * setPatchInsets fills patchData; both take effect only at the next setBitmap, which also records
 * the natural width and height that draw positions against. draw computes a target rectangle in
 * the static scratchRect, then tiles, draws a nine-patch into it, or draws a plain bitmap through
 * scaledCache, a scaled or cropped copy kept between calls. scratchRect and sharedPaint are shared
 * by every instance and call.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StretchableBitmap {
    /**
     * Written by each draw call before use, so its contents carry no meaning between calls.
     */
    static public Rect scratchRect=new Rect();
    /**
     * Its color filter and filter-bitmap flag stay set after draw returns; each filtered draw
     * overwrites them.
     */
    static public Paint sharedPaint=new Paint();
    static{
        sharedPaint.setDither(false);
        sharedPaint.setAntiAlias(false);
        sharedPaint.setStyle(Paint.Style.FILL);
    }
    public ByteBuffer patchData;
    public Object content;
    /**
     * Used as a crop rectangle in bitmap pixel coordinates: right and bottom are edges, not
     * margins.
     */
    public Rect padding;
    public boolean isPlainBitmap;
    /**
     * Size of the bitmap after cropping; left unchanged when setBitmap gets null or returns early.
     */
    public int width, height;
    public Bitmap scaledCache;
    /**
     * Where in the bitmap scaledCache was cropped from, or -1 when it is a scaled copy.
     */
    public int cropX=-1, cropY=-1;

    public void setPadding(int left, int top, int right, int bottom){
        padding=new Rect(left, top, right, bottom);
    }
    public void setBitmap(Bitmap bmp){
        scaledCache=null;
        System.gc();
        if (bmp!=null){
            // The crop is skipped when padding covers exactly the whole bitmap. Example: a 100x50
            // bitmap with padding (10, 5, 200, 40) clamps right to 100 and keeps bottom 40, giving
            // a 90x35 crop from (10, 5).
            if (padding!=null&&(padding.left!=0||padding.top!=0||
              padding.right!=bmp.getWidth()||padding.bottom!=bmp.getHeight())){
                // Crop the bitmap to the padding rect.
                int maxRight=Math.min(padding.right, bmp.getWidth());
                int maxBottom=Math.min(padding.bottom, bmp.getHeight());
                int left=Math.min(Math.max(0, padding.left), maxRight);
                int top=Math.min(Math.max(0, padding.top), maxBottom);
                int cropWidth=maxRight-left;
                int cropHeight=maxBottom-top;
                // Padding wholly outside the bitmap, or with left at or past right, ends here.
                if (cropWidth<=0||cropHeight<=0){
                    // Nothing is left after cropping.
                    content=null;
                    return;
                }
                bmp=Bitmap.createBitmap(bmp, left, top, cropWidth, cropHeight);
            }
            // The nine-patch wrapper is chosen only if setPatchInsets ran before this call.
            if (patchData!=null){
                content=new NinePatch(bmp, patchData.array(), null);
                isPlainBitmap=false;
            }else{
                content=bmp;
                isPlainBitmap=true;
            }
            width=bmp.getWidth();
            height=bmp.getHeight();
        }else content=bmp;
    }
    /**
     * The width and height parameters are the area size and shadow the fields, which hold the
     * bitmap's own size; offsetXY shifts the result by the same amount on both axes.
     */
    public void draw(
      Canvas canvas, int width, int height, int scaleMode, PorterDuffColorFilter colorFilter, int offsetXY
    ){
        if (content==null) return;
        double areaWidth=width, areaHeight=height;
        switch (scaleMode){
            case 0:
                // Stretch over the whole area.
                scratchRect.set(0, 0, width, height);
                break;
            case 1:
                // Scale to fit keeping proportions, centered.
                double ratio=Math.min(areaWidth/this.width, areaHeight/this.height);
                // Example: a 50x50 bitmap in a 200x100 area gives ratio min(4, 2)=2, a 100x100
                // image and rect (50, 0, 150, 100).
                double newWidth=this.width*ratio;
                double newHeight=this.height*ratio;
                scratchRect.left=(int)Math.round((areaWidth-newWidth)/2.0);
                scratchRect.top=(int)Math.round((areaHeight-newHeight)/2.0);
                scratchRect.right=(int)Math.round((areaWidth+newWidth)/2.0);
                scratchRect.bottom=(int)Math.round((areaHeight+newHeight)/2.0);
                break;
            case 2:
                // Scale to fill keeping proportions, centered.
                ratio=Math.max(areaWidth/this.width, areaHeight/this.height);
                // Same 50x50 in 200x100: ratio max(4, 2)=4, a 200x200 image and rect (0, -50, 200,
                // 150), so the overflow is cut equally at top and bottom.
                newWidth=this.width*ratio;
                newHeight=this.height*ratio;
                scratchRect.left=(int)Math.round((areaWidth-newWidth)/2.0);
                scratchRect.top=(int)Math.round((areaHeight-newHeight)/2.0);
                scratchRect.right=(int)Math.round((areaWidth+newWidth)/2.0);
                scratchRect.bottom=(int)Math.round((areaHeight+newHeight)/2.0);
                break;
            case 3:
                // Unscaled, centered.
                scratchRect.left=(int)Math.round((areaWidth-this.width)/2.0);
                scratchRect.top=(int)Math.round((areaHeight-this.height)/2.0);
                scratchRect.right=scratchRect.left+this.width;
                scratchRect.bottom=scratchRect.top+this.height;
                break;
            case 4:
                // Unscaled, top center.
                scratchRect.left=(int)Math.round((areaWidth-this.width)/2.0);
                scratchRect.top=0;
                scratchRect.right=scratchRect.left+this.width;
                scratchRect.bottom=this.height;
                break;
            case 5:
                // Unscaled, bottom center.
                scratchRect.left=(int)Math.round((areaWidth-this.width)/2.0);
                scratchRect.top=height-this.height;
                scratchRect.right=scratchRect.left+this.width;
                scratchRect.bottom=height;
                break;
            case 6:
                // Unscaled, left center.
                scratchRect.left=0;
                scratchRect.top=(int)Math.round((areaHeight-this.height)/2.0);
                scratchRect.right=this.width;
                scratchRect.bottom=scratchRect.top+this.height;
                break;
            case 7:
                // Unscaled, right center.
                scratchRect.left=width-this.width;
                scratchRect.top=(int)Math.round((areaHeight-this.height)/2.0);
                scratchRect.right=width;
                scratchRect.bottom=scratchRect.top+this.height;
                break;
            case 8:
                // Unscaled, top left.
                scratchRect.set(0, 0, this.width, this.height);
                break;
            case 9:
                // Unscaled, top right.
                scratchRect.set(width-this.width, 0, width, this.height);
                break;
            case 10:
                // Unscaled, bottom left.
                scratchRect.set(0, height-this.height, this.width, height);
                break;
            case 11:
                // Unscaled, bottom right.
                scratchRect.set(width-this.width, height-this.height, width, height);
                break;
            case 13:
                // Scale to fill keeping proportions, centered horizontally and aligned to the bottom.
                ratio=Math.max(areaWidth/this.width, areaHeight/this.height);
                newWidth=this.width*ratio;
                scratchRect.left=(int)Math.round((areaWidth-newWidth)/2.0);
                scratchRect.right=(int)Math.round((areaWidth+newWidth)/2.0);
                scratchRect.bottom=height;
                // For the 50x50 in 200x100 case, top is 100-200=-100 and bottom 100, so all the
                // overflow falls above the area.
                scratchRect.top=(int)Math.round(areaHeight-ratio*this.height);
                break;
        }
        // With no filter the paint stays null and a nine-patch's paint is cleared, so both are
        // drawn with the canvas defaults.
        Paint paint=null;
        if (colorFilter!=null){
            paint=sharedPaint;
            paint.setColorFilter(colorFilter);
            if (isPlainBitmap){
                paint.setFilterBitmap(true);
            }else{
                paint.setFilterBitmap(false);
                ((NinePatch)content).setPaint(paint);
            }
        }else if (!isPlainBitmap){
            ((NinePatch)content).setPaint(null);
        }
        // Mode 12 has no switch case because each tile sets scratchRect itself, starting at
        // offsetXY and stepping by the bitmap size until area plus offset is covered. Example: a
        // 40x40 bitmap over 100x60 with offset 0 draws at x 0, 40, 80 and y 0, 40, six tiles.
        if (scaleMode==12){
            // Tiled drawing.
            for (int y=offsetXY;y<areaHeight+offsetXY;y+=this.height){
                for (int x=offsetXY;x<areaWidth+offsetXY;x+=this.width){
                    scratchRect.set(x, y, x+this.width, y+this.height);
                    if (isPlainBitmap){
                        canvas.drawBitmap((Bitmap)content, null, scratchRect, paint);
                    }else{
                        ((NinePatch)content).draw(canvas, scratchRect);
                    }
                }
            }
            return;
        }
        if (scratchRect.isEmpty()) return;      // Nothing to draw.
        scratchRect.offset(offsetXY, offsetXY);

        if (isPlainBitmap){
            // The target size is compared below with the bitmap's natural size (the fields) and
            // then with the area size (the parameters).
            final int scaledWidth=scratchRect.width();
            final int scaledHeight=scratchRect.height();
            // The cache is matched by size and by where it was cropped from. setBitmap clears it, so
            // a new bitmap of the same size is not drawn from stale pixels.
            if (this.width!=scaledWidth||this.height!=scaledHeight){
                // Scale the bitmap writing the result into intermediate Bitmap object.
                if (scaledCache!=null&&(cropX>=0||scaledCache.getWidth()!=scaledWidth||scaledCache.getHeight()!=scaledHeight)){
                    // Seems the active area has been changed.
                    scaledCache=null;
                    System.gc();
                }
                // Reached when the target size differs from the bitmap's; a cache left from
                // cropping (cropX>=0) or of another size was just dropped, so createScaledBitmap
                // runs only on a miss.
                try{
                    if (scaledCache==null) scaledCache=
                      Bitmap.createScaledBitmap((Bitmap)content, scaledWidth, scaledHeight, true);
                    // Marks the cache as a scaled copy so the crop branch will not reuse it.
                    cropX=cropY=-1;
                    canvas.drawBitmap(scaledCache, scratchRect.left, scratchRect.top, paint);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if (scaledWidth<=width||scaledHeight<=height){
                // Draw cropped rect (if result is bigger, cuts the rest). Scaling is ignored.
                canvas.drawBitmap((Bitmap)content, scratchRect.left, scratchRect.top, paint);
            }else{
                // Reached only when the target has the natural size and exceeds the area in both
                // dimensions; otherwise the bitmap was drawn whole and the canvas clipped it.
                // Example: a 300x300 bitmap centered in a 100x100 area has rect left and top -100,
                // so a 100x100 crop from (100, 100) is drawn at (0, 0).
                final int visLeft=scratchRect.left<0?0:scratchRect.left;
                final int visTop=scratchRect.top<0?0:scratchRect.top;
                final int visRight=width, visBottom=height;
                // Cropping bitmap - partially relevant due to dimensions of area we visualize
                if (scaledCache!=null&&(cropX!=visLeft-scratchRect.left||cropY!=visTop-scratchRect.top||
                  scaledCache.getWidth()!=visRight-visLeft||scaledCache.getHeight()!=visBottom-visTop)){
                    // Seems the active area has been changed.
                    scaledCache=null;
                    System.gc();
                }
                try{
                    if (scaledCache==null) scaledCache=
                      Bitmap.createBitmap((Bitmap)content, visLeft-scratchRect.left, visTop-
                        scratchRect.top, visRight-visLeft, visBottom-visTop);
                    // Recording the crop origin lets the next draw reuse the cache while the
                    // visible part stays put.
                    cropX=visLeft-scratchRect.left;
                    cropY=visTop-scratchRect.top;
                    canvas.drawBitmap(scaledCache, visLeft, visTop, paint);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else ((NinePatch)content).draw(canvas, scratchRect);
    }
    /**
     * On first call builds an 84-byte chunk in native order: four leading bytes, seven zero ints,
     * the insets as left, right, top, bottom, then nine ints of 1, filling it exactly
     * (4+11*4+9*4=84). Later calls rewrite only the insets, at byte offsets 32 to 44 after the
     * four bytes and seven ints. Changes reach drawing only through the next setBitmap.
     */
    public void setPatchInsets(int left, int top, int right, int bottom){
        if (patchData==null){
            patchData=ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
            patchData.put((byte)0x01);
            patchData.put((byte)0x02);
            patchData.put((byte)0x02);
            patchData.put((byte)0x09);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(0);
            patchData.putInt(left);
            patchData.putInt(right);
            patchData.putInt(top);
            patchData.putInt(bottom);
            for (int i=0;i<9;i++) patchData.putInt(0x1);
        }else{
            patchData.putInt(32, left);
            patchData.putInt(36, right);
            patchData.putInt(40, top);
            patchData.putInt(44, bottom);
        }
    }
}
