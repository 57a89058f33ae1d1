package com.evrevo.yell.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

/**
 * Позволяет выбрать дополнительную обрезку изображения.
 * Обрезанное изображение можно получить за счет вызова метода {@link #getCropFractionalDimensions()}.
 */
public class CropSquareFrameView extends View {

	/** Заданы ли параметры кадрирования и отрисовки в зависимости от размеров изображения */
	private boolean initialized;
	/** Черная полупрозрачная маска для вьюхи */
	private Paint overlayPaint;
	/** Рамка для вьюхи */
	private Paint borderPaint;
	/** Границы вьюхи */
	private RectF viewRect;
	/** Границы для обрезки */
	private RectF cropRect;
	/** Внутренняя граница для обрезки, касание в этой области перемещает обрезку без изменения размера */
	private RectF cropInsetRect;
	/** Границы изображения (во вьюхе) */
	private RectF imageRect;
	/** Граница для проверки обрезки */
	private RectF candidateRect;
	/** Контур маски, закрывающей область вне обрезки */
	private Path clipPath;
	/** Отступ от границы - для блокировки касаний изменения области обрезки */
	private int margin;
	/** Минимальный размер для обрезки */
	private int minSize;
	/** Максимальный размер для обрезки */
	private float maxSize;
	/** Рендеринг круга вместо квадрата */
	private final boolean circular;
	/** Позиция касания предыдущего события */
	private PointF touchPoint;
	/** Изменяется ли текущая область в результате взаимодействия с юзером */
	private boolean resizing;
	/** Активна ли функция обрезки */
	private boolean cropActive;

	public CropSquareFrameView(Context context) {
		super(context);
		circular = false;
	}

	public CropSquareFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circular = readCircleAttr(context, attrs, 0, 0);
	}

	public CropSquareFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		circular = readCircleAttr(context, attrs, defStyle, 0);
	}

	@TargetApi(21)
	public CropSquareFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		circular = readCircleAttr(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Вычисляет минимальный размер панели в пикелях.
	 * @param context контекст для вычислений
	 * @return минимальный размер панели
	 */
	public static int computeMinSize(Context context) {
		// The minimum is four margins, so even the smallest crop keeps an inner move area two
		// margins wide between the resize bands.
		return getDefaultMargin(context) * 4;
	}

	/**
	 * Ленивая установка значений для отрисовки.
	 */
	private void ensureInitialized() {
		// Runs at most once. fitToImage, updateCropRect and onDraw all call it, so fields exist
		// even when fitToImage runs before the first draw.
		if (!initialized) {
			initialized = true;
			margin = getDefaultMargin(getContext());
			minSize = computeMinSize(getContext());
			overlayPaint = new Paint();
			overlayPaint.setAntiAlias(true);
			overlayPaint.setStyle(Paint.Style.FILL);
			overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.ru_yell_semitransp_black));
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(1f);
			borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.ru_yell_red));
			viewRect = new RectF();
			cropRect = new RectF();
			cropInsetRect = new RectF();
			imageRect = new RectF();
			candidateRect = new RectF();
			clipPath = new Path();
		}
	}

	/**
	 * Задает новую обрезку.
	 * @param left левая граница
	 * @param top верхняя граница
	 * @param size размер границ
	 */
	private void updateCropRect(float left, float top, float size) {
		ensureInitialized();
		// cropRect is always a square of side size, and cropInsetRect sits margin pixels inside it
		// on every side. isPointInCircle relies on this squareness.
		cropRect.top = top;
		cropRect.bottom = cropRect.top + size;
		cropRect.left = left;
		cropRect.right = cropRect.left + size;
		cropInsetRect.top = cropRect.top + margin;
		cropInsetRect.bottom = cropRect.bottom - margin;
		cropInsetRect.left = cropRect.left + margin;
		cropInsetRect.right = cropRect.right - margin;
		// Requests a redraw so the overlay and border follow the new crop.
		invalidate();
	}

	/**
	 * Читает аттрибут круг/квадрат из заданного набора аттрибутов вьюхи.
	 * @param context контекст для чтения
	 * @param attrs аттрибуты для чтения
	 * @param defStyleAttr аттрибут стиля по умолчанию
	 * @param defStyleRes ресурс стиля по умолчанию
	 * @return значение аттрибута круга из стиля CropSquareFrameView
	 */
	private static boolean readCircleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CropSquareFrameView, defStyleAttr, defStyleRes);
		try {
			// Index 0 is the only attribute read from the styleable array. Any failure falls back
			// to the square shape.
			return array.getBoolean(0, false);
		} catch (Exception e) {
			CommonUtils.logErrorWithThrowable(CropSquareFrameView.class, e, "Failed to define isCircle, fallback to FALSE");
			return false;
		} finally {
			// Recycled in finally, so the array is released on both the normal and the fallback
			// return.
			array.recycle();
		}
	}

	/**
	 * Проверяет, находится ли точка в пределах круга, задаваемого заданными прямоугольными границами.
	 * @param point точка, принадлежность которой надо проверить
	 * @param rect квадрат, в который вписан круг
	 * @return <code>true</code>, если точка лежит внутри круга
	 */
	private boolean isPointInCircle(PointF point, RectF rect) {
		// Compares squared distances, so no square root is needed, and points on the edge count as
		// inside. Only the width is used, which holds because crop rectangles are always square.
		return Math.pow(point.x - rect.centerX(), 2) + Math.pow(point.y - rect.centerY(), 2) <= Math.pow(rect.width() / 2, 2);
	}

	/**
	 * Вычисляет дефолтный отступ для рамки.
	 * @param context контекст для расчета
	 * @return отступ в пикселях
	 */
	private static int getDefaultMargin(Context context) {
		return CommonUtils.roundDipToPixels(context, 20);
	}

	/**
	 * Позиционирует рамку на изображении.
	 * @param width ширина изображения
	 * @param height высота изображения
	 */
	public void fitToImage(float width, float height) {
		ensureInitialized();
		float displayWidth = getMeasuredWidth();
		float displayHeight = getMeasuredHeight();
		// Without a usable image, the crop is sized from the view width.
		maxSize = displayWidth;
		cropActive = false;
		if (width > 0 && height > 0) {
			// Only an image that fits entirely in the view is centered and made croppable. A
			// larger one is pinned at the origin and the crop stays inactive, with no border and
			// no touch handling.
			if (width <= displayWidth && height <= displayHeight) {
				imageRect.left = (displayWidth - width) / 2;
				imageRect.top = (displayHeight - height) / 2;
				cropActive = true;
			} else {
				imageRect.left = 0;
				imageRect.top = 0;
			}
			imageRect.right = imageRect.left + width;
			imageRect.bottom = imageRect.top + height;
			// The crop can never exceed the shorter image side.
			maxSize = Math.min(width, height);
		} else {
			imageRect.set(0, 0, 0, 0);
		}
		// Example: a 1080x1500 view, an 800x600 image and margin 60 give imageRect (140, 450, 940,
		// 1050), maxSize 600 and size 480, so the crop starts at (300, 510), centered on the
		// image.
		float size = maxSize > 2 * margin ? maxSize - 2 * margin : maxSize;
		RectF rect = imageRect.isEmpty() ? viewRect : imageRect;
		float left = rect.left + (rect.width() - size) / 2;
		float top = rect.top + (rect.height() - size) / 2;
		updateCropRect(left, top, size);
	}

	/**
	 * Вычисляет дробные координаты кадрирования
	 * @return дробные координаты кадрирования
	 */
	public RectF getCropFractionalDimensions() {
		// Returns an all-zero rect before initialization or when no image is set.
		RectF outRect = new RectF();
		if (initialized && !imageRect.isEmpty()) {
			float imageWidth = imageRect.width();
			float imageHeight = imageRect.height();
			// Fractions are relative to the image's top-left corner. With crop left 300, right
			// 780, image left 140 and width 800, left is 0.2 and right is 0.8.
			outRect.left = (cropRect.left - imageRect.left) / imageWidth;
			outRect.right = (cropRect.right - imageRect.left) / imageWidth;
			outRect.top = (cropRect.top - imageRect.top) / imageHeight;
			outRect.bottom = (cropRect.bottom - imageRect.top) / imageHeight;
		}
		return outRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ensureInitialized();
		// The left and top of viewRect stay 0, so it always spans the whole view.
		viewRect.right = getMeasuredWidth();
		viewRect.bottom = getMeasuredHeight();
		clipPath.reset();
		// The outer rect is clockwise and the crop counter-clockwise, with even-odd fill, so the
		// overlay paints everything except the crop. When the crop is inactive the whole view is
		// darkened.
		clipPath.addRect(viewRect, Path.Direction.CW);
		if (cropActive) {
			if (circular) {
				clipPath.addOval(cropRect, Path.Direction.CCW);
			} else {
				clipPath.addRect(cropRect, Path.Direction.CCW);
			}
			clipPath.setFillType(Path.FillType.EVEN_ODD);
		}
		canvas.drawPath(clipPath, overlayPaint);
		if (cropActive) {
			if (circular) {
				canvas.drawOval(cropRect, borderPaint);
			} else {
				canvas.drawRect(cropRect, borderPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every measure pass re-fits using the stored image size, so a crop the user made is reset
		// to the centered default. imageRect is null before the first initialization, hence the
		// null check.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (imageRect != null && !imageRect.isEmpty()) {
			fitToImage(imageRect.width(), imageRect.height());
		} else {
			fitToImage(0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until an image that fits the view has been set.
		if (!initialized || !cropActive) {
			touchPoint = null;
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (touchPoint == null) {
					touchPoint = new PointF();
				}
				touchPoint.set(event.getX(), event.getY());
				// Only a press inside the crop is claimed, and returning true is what makes the
				// following MOVE events arrive here. Inside the inset area the drag moves the
				// crop; in the margin band it resizes it.
				if (circular ? isPointInCircle(touchPoint, cropRect) : cropRect.contains(touchPoint.x, touchPoint.y)) {
					resizing = circular ? !isPointInCircle(touchPoint, cropInsetRect) : !cropInsetRect.contains(touchPoint.x, touchPoint.y);
					return true;
				} else {
					// A press outside drops the touch point, so later MOVE events fall through to
					// the default handling.
					touchPoint = null;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchPoint != null) {
					float deltaX = event.getX() - touchPoint.x;
					float deltaY = event.getY() - touchPoint.y;
					// touchPoint already holds the new position when it is compared with the crop
					// center below.
					touchPoint.set(event.getX(), event.getY());
					if (deltaX == 0 && deltaY == 0) {
						return true;
					}
					float size = cropRect.width();
					if (resizing) {
						float absX = Math.abs(deltaX);
						float absY = Math.abs(deltaY);
						// The dominant axis decides the step. Moving away from the center grows
						// the crop and moving toward it shrinks it: size 480 dragged 10 px
						// rightward on the right half gives 490.
						float delta = Math.max(absX, absY);
						float newScale;
						if (absX > absY) {
							float intelliSign = Math.signum(deltaX);
							newScale = intelliSign * (touchPoint.x < cropRect.centerX() ? -1 : 1);
						} else {
							float intelliSign = Math.signum(deltaY);
							newScale = intelliSign * (touchPoint.y < cropRect.centerY() ? -1 : 1);
						}
						float newSize = size + newScale * delta;
						// Out-of-range sizes are dropped, but the event is still consumed.
						if (newSize < minSize || newSize > maxSize) {
							return true;
						}
						// Growth is split between both sides so the crop stays centered. Going
						// from 480 to 490, each edge moves out by 5.
						float halfSizeDiff = (newSize - size) / 2;
						candidateRect.left = cropRect.left - halfSizeDiff;
						candidateRect.right = candidateRect.left + newSize;
						candidateRect.top = cropRect.top - halfSizeDiff;
						candidateRect.bottom = candidateRect.top + newSize;
						// A candidate that leaves the image is ignored, yet the touch point still
						// advances, so that part of the drag is lost.
						if (imageRect.contains(candidateRect)) {
							updateCropRect(candidateRect.left, candidateRect.top, newSize);

						}
					} else {
						candidateRect.left = cropRect.left + deltaX;
						candidateRect.right = candidateRect.left + size;
						candidateRect.top = cropRect.top + deltaY;
						candidateRect.bottom = candidateRect.top + size;
						// A diagonal move that would leave the image is rejected on both axes, not
						// clamped.
						if (imageRect.contains(candidateRect)) {
							updateCropRect(candidateRect.left, candidateRect.top, size);
						}
					}
					return true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchPoint = null;
		}
		return super.onTouchEvent(event);
	}
}
