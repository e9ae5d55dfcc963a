/*
 * Emulates View transform properties by attaching a zero-duration, fill-after Animation whose
 * applyTransformation writes alpha and a matrix built from stored translation, rotation, scale and
 * pivot. Each geometry setter acts only on a new value: it captures the transformed bounds,
 * changes the field, then invalidates the parent over the union of old and new bounds so both
 * areas redraw. of() keeps one instance per view in a weak map and reuses it while it is still the
 * view's current animation. The view is held weakly, so methods do nothing or return 0 once it is
 * collected.
 */
package com.raltaria;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Helper that applies {@link View}-style transformations (alpha, pivot, rotation,
 * scale and translation) to any {@link View} through an {@link Animation}.
 * <p>
 * Obtain an instance by calling {@link TransformAnimation#of(View)}.
 */
public final class TransformAnimation extends Animation {
    /**
     * {@code true} when the API level is below 11.
     */
    public static final boolean isLegacy = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Weak so this animation does not keep a detached view alive.
     */
    private final WeakReference<View> view;

    /**
     * Reused for every 3D rotation; save and restore keep its state clean between uses.
     */
    private final Camera camera = new Camera();

    private float translationX;
    private float translationY;

    private float rotationX;
    private float rotationY;
    private float rotationZ;

    /**
     * Scale and alpha start at 1 and rotation and translation at 0, so a new instance draws the
     * view unchanged.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    private float pivotX;
    private float pivotY;

    private float alpha = 1;

    /**
     * While false the pivot is the view center, recomputed from the current size each time; either
     * pivot setter sets it, after which the other coordinate keeps its stored value, initially 0.
     */
    private boolean hasPivot;

    /**
     * Scratch objects reused to avoid allocation; oldBounds holds the bounds from before the
     * latest change.
     */
    private final RectF oldBounds = new RectF();
    private final RectF newBounds = new RectF();
    private final Matrix matrix = new Matrix();

    /**
     * Weak keys let entries disappear with their views.
     */
    private static final WeakHashMap<View, TransformAnimation> animators = new WeakHashMap<>();

    private TransformAnimation(final View view) {
        // A duration of 0 with fillAfter applies the transformation at once and keeps it applied.
        setDuration(0);
        setFillAfter(true);

        view.setAnimation(this);
        this.view = new WeakReference<>(view);
    }

    public static TransformAnimation of(View view) {
        TransformAnimation animation = animators.get(view);
        // Reused only while still attached; if the view's animation was replaced, a new instance
        // starting from defaults is created and attached.
        if (animation != null && animation == view.getAnimation()) {
            return animation;
        }
        animation = new TransformAnimation(view);

        animators.put(view, animation);
        return animation;
    }

    /**
     * Builds rotation about the pivot, then scale about the pivot, then translation, in that
     * order.
     */
    private void computeMatrix(final Matrix out, final View view) {
        float w = view.getWidth();
        float h = view.getHeight();
        float px = hasPivot ? pivotX : w / 2;
        float py = hasPivot ? pivotY : h / 2;
        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotationZ = this.rotationZ;

        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            Camera camera = this.camera;

            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ); // Z rotation is negated
            camera.getMatrix(out);
            camera.restore();

            // Moves the pivot to the origin, rotates, and moves it back, so rotation turns about
            // the pivot.
            out.preTranslate(-px, -py);
            out.postTranslate(px, py);
        }

        float sx = this.scaleX;
        float sy = this.scaleY;

        // postScale scales about the origin; the translation undoes the pivot's shift. Example: w
        // 100, px 50, sx 2 gives shift -50, so point 50 maps to 100 - 50 = 50.
        if (sx != 1 || sy != 1) {
            out.postScale(sx, sy);
            out.postTranslate(-(px / w) * (sx * w - w), -(py / h) * (sy * h - h));
        }

        // Applied last, so translation is not scaled or rotated.
        out.postTranslate(translationX, translationY);
    }

    /**
     * Maps the view rectangle through the current matrix, then offsets by left and top to get
     * parent coordinates.
     */
    private void computeBounds(final RectF out, final View view) {
        out.set(0, 0, view.getWidth(), view.getHeight());

        Matrix matrix = this.matrix;

        matrix.reset();
        computeMatrix(matrix, view);

        matrix.mapRect(out);
        out.offset(view.getLeft(), view.getTop());

        // Keeps left not above right and top not above bottom.
        if (out.right < out.left) {
            final float f = out.right;
            out.right = out.left;
            out.left = f;
        }
        if (out.bottom < out.top) {
            final float f = out.top;
            out.top = out.bottom;
            out.bottom = f;
        }
    }

    /**
     * Must be called before a field changes, so invalidateBounds can cover the area the view used
     * to occupy.
     */
    private void captureOldBounds() {
        View view = this.view.get();
        if (view != null) {
            computeBounds(oldBounds, view);
        }
    }

    /**
     * Needs an attached parent; floor and ceil round outward so fractional edges are redrawn too.
     */
    private void invalidateBounds() {
        View view = this.view.get();
        if (view != null && view.getParent() != null) {
            RectF newBounds = this.newBounds;
            computeBounds(newBounds, view);
            newBounds.union(oldBounds);
            ((View) view.getParent()).invalidate(
                    (int) Math.floor(newBounds.left),
                    (int) Math.floor(newBounds.top),
                    (int) Math.ceil(newBounds.right),
                    (int) Math.ceil(newBounds.bottom));
        }
    }

    /**
     * Getter for {@code View.getAlpha}
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Setter for {@code View.setAlpha}
     */
    public void setAlpha(float alpha) {
        // Alpha does not change bounds, so only the view itself is invalidated.
        if (this.alpha != alpha) {
            this.alpha = alpha;

            View view = this.view.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        // The first pivot set always proceeds, since leaving the center default can move the
        // result even for an equal stored value.
        if (!hasPivot || this.pivotX != pivotX) {
            captureOldBounds();
            hasPivot = true;
            this.pivotX = pivotX;
            invalidateBounds();
        }
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public void setRotationZ(float degrees) {
        if (rotationZ != degrees) {
            captureOldBounds();
            rotationZ = degrees;
            invalidateBounds();
        }
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        if (!hasPivot || this.pivotY != pivotY) {
            captureOldBounds();
            hasPivot = true;
            this.pivotY = pivotY;
            invalidateBounds();
        }
    }

    public float getRotationX() {
        return rotationX;
    }

    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            captureOldBounds();
            this.rotationX = rotationX;
            invalidateBounds();
        }
    }

    public float getRotationY() {
        return rotationY;
    }

    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            captureOldBounds();
            this.rotationY = rotationY;
            invalidateBounds();
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            captureOldBounds();
            this.scaleX = scaleX;
            invalidateBounds();
        }
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            captureOldBounds();
            this.scaleY = scaleY;
            invalidateBounds();
        }
    }

    public int getScrollY() {
        View view = this.view.get();
        // Scroll offsets come straight from the view; 0 once it is collected.
        return view == null ? 0 : view.getScrollY();
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            captureOldBounds();
            this.translationY = translationY;

            invalidateBounds();
        }
    }

    public int getScrollX() {
        View view = this.view.get();
        return view == null ? 0 : view.getScrollX();
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            captureOldBounds();
            this.translationX = translationX;

            invalidateBounds();
        }
    }

    /**
     * Getter for {@code View.getTranslationX}
     */
    public float getTranslationX() {
        return translationX;
    }

    /**
     * Setter for {@code View.setX}
     */
    public void setX(float x) {
        // Converts an absolute position into translation from the layout left: left 40 and x 100
        // give translationX 60.
        View view = this.view.get();
        if (view != null)
            setTranslationX(x - view.getLeft());
    }

    /**
     * Getter for {@code View.getTranslationY}
     */
    public float getTranslationY() {
        return translationY;
    }

    /**
     * Setter for {@code View.setY}
     */
    public void setY(float y) {
        View view = this.view.get();
        if (view != null)
            setTranslationY(y - view.getTop());
    }

    public float getTopOffset() {
        View view = this.view.get();
        // Layout top plus translation; scale and rotation are not included.
        return view == null ? 0 : view.getTop() + translationY;
    }

    public float getLeftOffset() {
        View view = this.view.get();
        return view == null ? 0 : view.getLeft() + translationX;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Runs when the animation is drawn; does nothing once the view has been collected.
        View view = this.view.get();
        if (view != null) {
            t.setAlpha(alpha);
            computeMatrix(t.getMatrix(), view);
        }
    }
}
