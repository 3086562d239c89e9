/*
 * Maps a progress value in [0, 1] to a perspective matrix that swings an image along an arc, from
 * one side of its rotation axis to the other. Parameters holds the arc's geometry, which setup
 * derives from resources and the display size. calculate builds the 3D pose on the Parameters' own
 * Camera, brackets that work with save and restore, and then shifts the matrix so the image turns
 * about its drawable centre and lands at positionX/positionY. The shadow variants elsewhere reuse
 * the same maths with offset values.
 */
package com.sonyericsson.android.camera3d.view.sweeper;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.sonyericsson.android.camera3d.R;

public class MatrixCalculator {
    /** The tag for logger. */
    public static final String TAG = "MatrixCalculater";

    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int MOVEMENT_NORMAL = 0;
    public static final int MOVEMENT_REVERSE = 1;

    public static void calculate(float progress, Parameters params, Matrix matrix) {
        if (params != null) {
            // Rescales progress to the range -1..1: 0 gives -1, 0.5 gives 0, and 1 gives 1.
            // Reverse mode flips the sign so the sweep runs the other way.
            double x = (progress - 0.5f) * 2.0f;
            if (params.movementMode == MOVEMENT_REVERSE) {
                x = -x;
            }
            // Example: with rotationAngle 30 in normal mode, progress 0 gives an angle of -30,
            // progress 0.5 gives 0, and progress 1 gives 30.
            double angle = params.rotationAngle * x;
            double radian = Math.toRadians(angle);
            // cx is the sideways offset along the arc. cz is the depth. Because setup sets
            // positionZ to pz - cos(rotationAngle) * radius * biasZ, cz equals pz exactly at both
            // ends of the sweep and is largest, at pz + radius * biasZ * (1 - cos(rotationAngle)),
            // at the midpoint.
            float cx = (float) Math.sin(radian) * params.rotationRadius;
            float cz =
                    (float) Math.cos(radian) * params.rotationRadius * params.biasZ
                            + params.positionZ;
            float rotation = (float) -angle;
            Camera camera = params.mCamera;
            // Camera translate and rotate calls compose with the camera's current state, so save
            // and restore keep each frame from building on the previous one.
            camera.save();
            // AXIS_X puts the arc offset on y and rotates about x, giving a vertical sweep. Any
            // other value offsets x and rotates about y.
            if (params.rotationAxis == AXIS_X) {
                camera.translate(0.0f, cx, cz);
                camera.rotateX(rotation);
            } else {
                camera.translate(cx, 0.0f, cz);
                camera.rotateY(rotation);
            }
            camera.getMatrix(matrix);
            // The pre- and post-translation by the centre make the 3D transform pivot on the
            // drawable's centre instead of its top-left corner. The post-translations add up to
            // positionX/positionY, so when the arc offset is zero the drawable centre maps to that
            // point.
            matrix.preTranslate(-params.rotationCenterX, -params.rotationCenterY);
            matrix.postTranslate(params.rotationCenterX, params.rotationCenterY);
            matrix.postTranslate(params.positionX - params.rotationCenterX, params.positionY
                    - params.rotationCenterY);
            camera.restore();
        }
    }

    /**
     * A mutable set of arc settings read by calculate on every frame. The public fields may also
     * be adjusted directly after setup, as the shadow offsets are.
     */
    public static class Parameters implements Cloneable {

        public float positionX;
        public float positionY;
        public float positionZ;
        public float biasZ;
        public float rotationAngle;
        public float rotationRadius;
        public int rotationAxis;
        public float rotationCenterX;
        public float rotationCenterY;
        public int movementMode;
        /**
         * Each instance creates its own Camera here. super.clone copies this reference, so a clone
         * shares the Camera with its source.
         */
        private Camera mCamera = new Camera();

        public Parameters() {
        }

        public Parameters(Resources res, int displayWidth, int displayHeight, Drawable drawable,
                boolean horizontalMode, boolean reverse) {
            setup(res, displayWidth, displayHeight, drawable, horizontalMode, reverse);
        }

        @Override
        public Parameters clone() {
            Parameters p;
            try {
                // The field copies below also fill the fallback instance built in the catch
                // branch, which otherwise holds only default values.
                p = (Parameters) super.clone();
            } catch (CloneNotSupportedException e) {
                // never reaches to here.
                p = new Parameters();
            }
            p.positionX = this.positionX;
            p.positionY = this.positionY;
            p.positionZ = this.positionZ;
            p.biasZ = this.biasZ;
            p.rotationAngle = this.rotationAngle;
            p.rotationRadius = this.rotationRadius;
            p.rotationAxis = this.rotationAxis;
            p.rotationCenterX = this.rotationCenterX;
            p.rotationCenterY = this.rotationCenterY;
            p.movementMode = this.movementMode;
            return p;
        }

        /**
         * The rotation centre is half the drawable's intrinsic size. Horizontal mode sweeps about
         * the Y axis: the image is centred across the display, and positionY sits py plus half the
         * image height above the bottom edge. Vertical mode sweeps about the X axis, with
         * positionY placed py below the middle. The bias integers are divided by 100, so 80
         * becomes 0.8.
         */
        public void setup(Resources res, int displayWidth, int displayHeight, Drawable drawable,
                boolean horizontalMode, boolean reverse) {
            rotationCenterX = drawable.getIntrinsicWidth() / 2.0f;
            rotationCenterY = drawable.getIntrinsicHeight() / 2.0f;
            // Integer division rounds halves down for odd sizes, so a width of 801 gives 400.
            final int halfDisplayWidth = displayWidth / 2;
            final int halfDisplayHeight = displayHeight / 2;
            int axis;
            float pz;
            float rotationRadius;
            float rotationAngle;
            float biasZ;
            if (horizontalMode) {
                axis = AXIS_Y;
                rotationRadius =
                        res.getDimensionPixelSize(R.dimen.sweep_guide_horizontal_rotation_radius);
                rotationAngle = res.getInteger(R.attr.sweep_guide_horizontal_rotation_angle);
                float py = res.getDimensionPixelSize(R.dimen.sweep_guide_horizontal_py);
                pz = res.getDimensionPixelSize(R.dimen.sweep_guide_horizontal_pz);
                biasZ = res.getInteger(R.attr.sweep_guide_horizontal_bias_z) / 100.0f;
                positionX = halfDisplayWidth;
                positionY = displayHeight - py - rotationCenterY;
            } else {
                axis = AXIS_X;
                rotationRadius =
                        res.getDimensionPixelSize(R.dimen.sweep_guide_vertical_rotation_radius);
                rotationAngle = res.getInteger(R.attr.sweep_guide_vertical_rotation_angle);
                float px = res.getDimensionPixelSize(R.dimen.sweep_guide_vertical_px);
                float py = res.getDimensionPixelSize(R.dimen.sweep_guide_vertical_py);
                pz = res.getDimensionPixelSize(R.dimen.sweep_guide_vertical_pz);
                biasZ = res.getInteger(R.attr.sweep_guide_vertical_bias_z) / 100.0f;
                // Example: displayWidth 800, rotationCenterX 40 and px 20 give rightPanelWidth
                // 100, so positionX = 800 - 40 - 100 - 20 = 640.
                final int rightPanelWidth = displayWidth / 8;
                positionX = displayWidth - rotationCenterX - rightPanelWidth - px;
                positionY = halfDisplayHeight + py;
            }

            // Subtracting the depth the arc reaches at its end angle makes calculate's cz equal pz
            // at both ends of the sweep.
            float cz = (float) Math.cos(Math.toRadians(rotationAngle));
            cz *= rotationRadius;
            cz *= biasZ;
            rotationAxis = axis;
            positionZ = pz - cz;
            this.rotationRadius = rotationRadius;
            this.rotationAngle = rotationAngle;
            this.biasZ = biasZ;
            if (reverse) {
                movementMode = MOVEMENT_REVERSE;
            } else {
                movementMode = MOVEMENT_NORMAL;
            }
        }
    }
}
