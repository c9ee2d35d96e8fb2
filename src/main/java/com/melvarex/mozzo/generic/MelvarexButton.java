/*
 * Draws a custom button: a rounded vertical-gradient face with an optional blurred shadow, text
 * scaled to fit, and an optional resource icon beside the text. Colours come from public fields
 * seeded from GenericConsts, and a set buttonDrawer replaces all of this drawing. onMeasure sizes
 * the button from its text and icon with the same height ratio and text size as onDraw.
 */
package com.melvarex.mozzo.generic;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;

public class MelvarexButton extends Button {
  public boolean shadow = GenericConsts.BUTTON_SHADOW;
  public int shadowColor1 = GenericConsts.BUTTON_SHADOW_COLOR_1;
  public int shadowColor2 = GenericConsts.BUTTON_SHADOW_COLOR_2;
  public int pressColor1 = GenericConsts.BUTTON_PRESSED_COLOR_1;
  public int pressColor2 = GenericConsts.BUTTON_PRESSED_COLOR_2;
  public int color1 = GenericConsts.BUTTON_COLOR_1;
  public int color2 = GenericConsts.BUTTON_COLOR_2;
  public int textColor = GenericConsts.BUTTON_TEXT_COLOR;
  public boolean leftAlign = false;
  public boolean rightAlign = false;
  public int resIcon = -1;
  public UIDrawer buttonDrawer;

  public MelvarexButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public MelvarexButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MelvarexButton(Context context) {
    super(context);
    init();
  }

  private void init() {
    // An empty state list draws nothing itself; it exists so that press and release state changes
    // call postInvalidate and onDraw repaints with the pressed gradient.
    StateListDrawable backgroundDrawable = new StateListDrawable() {
      @Override
      protected synchronized boolean onStateChange(int[] states) {
        postInvalidate();
        return false;
      }
    };
    this.setBackgroundDrawable(backgroundDrawable);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    this.setLayoutParams(params);
  }

  public void setResIcon(int resIcon, boolean leftAlign) {
    this.resIcon = resIcon;
    // With no icon the alignment flags are left as they were; otherwise exactly one of left or
    // right alignment is turned on.
    if (this.resIcon != -1) {
      this.leftAlign = leftAlign;
      this.rightAlign = !leftAlign;
    }
  }

  @Override
  public void onDraw(Canvas canvas) {

    if (buttonDrawer != null) {
      buttonDrawer.draw(canvas, true, this.getWidth(), this.getHeight(), this.getText().toString());
    } else {

      Paint p;
      LinearGradient g;
      int h;

      if (shadow) {
        // The face takes only the top part of the view; the shadow spans from h/2 to the bottom
        // with corner radius h/2, so for h = 80 it starts at y = 40.
        h = (int) (this.getHeight() * GenericConsts.BUTTON_HEIGHT_RATIO);

        // Shadow 3D
        Paint shadow = new Paint();
        LinearGradient gradientShadow = new LinearGradient(
          0, h - (h >> 1),
          0, this.getHeight(),
          shadowColor1, shadowColor2,
          Shader.TileMode.REPEAT);
        shadow.setAntiAlias(true);
        shadow.setShader(gradientShadow);
        shadow.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(
          new RectF(0, h - (h >> 1), this.getWidth(), this.getHeight()),
          h >> 1, (h >> 1),
          shadow);
      } else {
        h = this.getHeight();
      }

      if (isPressed()) {
        g = new LinearGradient(
          0, 0,
          0, h,
          pressColor1, pressColor2,
          Shader.TileMode.REPEAT);
      } else {
        g = new LinearGradient(
          0, 0,
          0, h,
          color1, color2,
          Shader.TileMode.REPEAT);
      }

      // Button 3D
      p = new Paint();
      p.setAntiAlias(true);
      p.setShader(g);
      canvas.drawRoundRect(
        new RectF(0, 0, this.getWidth(), h),
        h >> 2, (h >> 2),
        p);

      // Button text
      p = new Paint();
      // Text is limited to 90% of the width: for width 200, text measuring 240 gets a horizontal
      // scale of 0.75 and is remeasured so centring and icon placement use the scaled width.
      int maxWidth = this.getWidth() * 9 / 10;
      p.setColor(textColor);
      p.setAntiAlias(true);
      p.setTextSize(h / 2.0f);

      float textWidth = p.measureText(this.getText().toString());
      if (textWidth > maxWidth){
        p.setTextScaleX(maxWidth / textWidth);
        textWidth = p.measureText(this.getText().toString());
      }

      // The baseline at h/2 + h/6 roughly centres text of size h/2 inside the face; for h = 60 it
      // is y = 40.
      if (!(leftAlign || rightAlign)) {
        canvas.drawText(this.getText().toString(),
          (this.getWidth() - textWidth) * 0.5f,
          h * 0.5f + h / 6.0f,
          p);
      } else {
        if (leftAlign) {
          canvas.drawText(this.getText().toString(),
            h >> 2,
            h * 0.5f + h / 6.0f,
            p);
        }
        float cornerWidth = 0;
        float delta = 0;
        MozzoBitmap mz;
        // Ajoute l'icône à côté du texte
        if (resIcon != -1) {
          mz = MozzoBitmapManager.instance.getFromResources(resIcon);
          if (mz != null) {
            Paint p2 = new Paint();
            Matrix transform = new Matrix();

            // The icon is two thirds of the face height, keeps the bitmap's aspect ratio and is
            // centred vertically by inset; for h = 60 a 100x50 bitmap becomes 80 wide and 40 tall
            // at y = 10.
            float cornerHeight = h * 2.0f / 3.0f;
            cornerWidth = mz.width * cornerHeight / mz.height;

            // Without text the icon is centred horizontally; with left-aligned text it follows the
            // text plus an 8 px gap; with right alignment it sits 8 px from the left edge.
            if ((this.getText() == null) || (this.getText().toString().length() == 0)) {
              delta = (this.getWidth() - (int) cornerWidth) >> 1;
            } else {
              if (leftAlign) {
                delta = (h >> 2) + ((textWidth == 0) ? 0 : textWidth + 8);
              } else {
                delta = 8;
              }
            }

            float inset = (h - cornerHeight) * 0.5f;
            final RectF rec = new RectF(delta, inset, delta + cornerWidth, inset + cornerHeight);
            transform.setRectToRect(
              new RectF(0, 0, mz.width, mz.height),
              rec,
              Matrix.ScaleToFit.FILL);
            p2.setFilterBitmap(true);
            BitmapShader shader = new BitmapShader(mz.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(transform);
            p2.setShader(shader);
            canvas.drawRect(rec, p2);
            mz.lock = false;
          }
        }
        // Right-aligned text goes after the icon. If resIcon is -1 or the bitmap is missing,
        // delta and cornerWidth stay 0 and the text starts at the left edge.
        if (rightAlign && !leftAlign) {
          canvas.drawText(this.getText().toString(),
            delta + cornerWidth + 4,
            h * 0.5f + h / 6.0f,
            p);
        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An exact width from the parent is kept; otherwise the width is computed and both dimensions
    // are forced exact, the height staying at the given spec size.
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      int h = (int) (MeasureSpec.getSize(heightMeasureSpec) * GenericConsts.BUTTON_HEIGHT_RATIO);
      int textWidth = 0;
      if ((this.getText() != null) && (this.getText().toString().length() > 0)) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(h / 2.0f);
        textWidth = (int) p.measureText(this.getText().toString());
        // Text narrower than the height is widened to the height, then half the height is added:
        // for height 60, text of 40 becomes 90 and text of 150 becomes 180.
        if ((textWidth < MeasureSpec.getSize(heightMeasureSpec)) && (textWidth > 0)) {
          textWidth = MeasureSpec.getSize(heightMeasureSpec);
        }
        textWidth += MeasureSpec.getSize(heightMeasureSpec) >> 1;
      } else {
        textWidth += MeasureSpec.getSize(heightMeasureSpec) >> 2;
      }

      if (resIcon != -1) {
        // Ajoute un symbole en fin de bouton
        MozzoBitmap mz = MozzoBitmapManager.instance.getFromResources(resIcon);
        if (mz != null) {
          // Room for the icon plus an 8 px gap; with a shadow it matches onDraw's two-thirds icon
          // height, without it the icon width is computed from the full h.
          if (shadow) {
            textWidth += mz.width * (h * 2.0f / 3.0f) / mz.height + 8;
          } else {
            textWidth += (float) (mz.width * h) / mz.height + 8;
          }
          mz.lock = false;
        }
      }
      super.onMeasure(
        MeasureSpec.makeMeasureSpec(
          textWidth,
          MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(
          MeasureSpec.getSize(heightMeasureSpec),
          MeasureSpec.EXACTLY));
    }
  }
}
