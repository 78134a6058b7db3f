/*
 * Draws pen strokes as an overlay on a translucent OpenGL ES 2.0 surface, passing each stroke's
 * points to the native GL2JNILib layer. The renderer runs on the GL thread: it clears the frame,
 * locks the shared Pen, and thins out every track so the whole frame stays within a point budget
 * that callers can raise through setDrawPointBudget. The surface and view sizes are cached, and
 * the native coordinate base is set up again whenever either pair changes. That check runs both on
 * surface change and on every frame. The last frame time and the frame count sit in volatile
 * fields so other threads can watch whether rendering is still progressing.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenPoint;
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.utils.FileLogger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class openGLView extends GLSurfaceView {
    private static final String TAG = "openGLView";

    /**
     * 预算无法装下「每条 stroke 全保留」时，为最近几条 stroke 预留的条数。
     */
    private static final int RESERVE_RECENT_TRACKS = 2;
    /**
     * Used both as the cap on points drawn per stroke and as the amount held back for each of the
     * recent strokes that follow.
     */
    private static final int MAX_DRAW_POINTS = 1500;
    private static final int DEFAULT_DRAW_POINTS_BUDGET = 30000;

    private float mHeight;
    private float mWidth;
    private static float mRatio;

	/**
	 * These fields are written and read from different threads (the UI thread and the GL thread),
	 * hence volatile.
	 */
	private volatile Pen mPen = null;
	private volatile long mLastDrawFrameMs = 0;
	private volatile long mFrameCount = 0;

    /** GL 纹理句柄（预留）。 */
    private int[] textures = new int[1];

    /**
     * Shared by all strokes and frames; the buffers only ever grow and are never shrunk.
     */
    private float[] mXBuffer = null;
    private float[] mYBuffer = null;

    /** 箭头头部长度（像素），对应 10mm */
    private float mTipLengthPx = 0f;

    /** 最近一次 onSurfaceChanged 的像素尺寸，用于每帧与 getWidth/getHeight 核对 */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * The last sizes passed to GL2JNILib.init by applyCoordBase; comparing against them means init
     * is repeated only when a size really changes.
     */
    private int mCoordW = 0, mCoordH = 0, mCoordSw = 0, mCoordSh = 0;

    /** 单帧绘制点总预算 */
    private int mDrawPointBudget = DEFAULT_DRAW_POINTS_BUDGET;

    public openGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Like the config chooser set in setTranslucent, this must be called before setRenderer,
        // which starts the GL thread.
        setEGLContextClientVersion(2);

        // 10mm 换算为像素：10 / 25.4 英寸 * dpi
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, 160 dpi gives 160 * 10 / 25.4, about 63 px.
        mTipLengthPx = dm.densityDpi * 10.0f / 25.4f;

		setTranslucent(); // 允许 GLSurfaceView 透明
        setRenderer(new Renderer());

    }

	/**
	 * @return 自上一帧起毫秒；尚未进入过 onDrawFrame 时为 -1
	 */
	public long getDrawFrameIdleMs() {
		long t = mLastDrawFrameMs;
		// A value of 0 means onDrawFrame has not run yet.
		if (t <= 0) {
			return -1L;
		}
		return System.currentTimeMillis() - t;
	}

	/** 累计 onDrawFrame 次数 */
	public long getFrameCount() {
		return mFrameCount;
	}

	/**
	 * 每帧绘制点总上限（所有 stroke 合计）；小于 MAX_DRAW_POINTS 的值被忽略。
	 */
	public void setDrawPointBudget(int budget) {
		// Smaller values leave the previous budget in place, so the budget never drops below one
		// full stroke.
		if (budget >= MAX_DRAW_POINTS) {
			mDrawPointBudget = budget;
		}
	}

    public class Renderer implements GLSurfaceView.Renderer {
		private int step = 0;

        @Override
        public void onDrawFrame(GL10 gl) {
            mLastDrawFrameMs = System.currentTimeMillis();
            mFrameCount++;
            // The view size can change without a new onSurfaceChanged, so it is checked every
            // frame; the cached comparison keeps this cheap when nothing changed.
            if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                applyCoordBase(mSurfaceWidth, mSurfaceHeight, getWidth(), getHeight(), "onDrawFrame");
            }

            // setPen can swap the pen from the UI thread; the frame locks, draws and unlocks the
            // one it read here.
            final Pen pen = mPen;
            if (pen == null) {
                return;
            }

            try {
                GL2JNILib.clear();

                // The lock is held across the whole track loop, and the finally block releases it
                // even if a native draw call throws.
                pen.Lock();

                try {
                    // This can drop to zero or below on later strokes; the share logic below still
                    // yields a valid step.
                    int remainingBudget = mDrawPointBudget;
                    int trackCount = pen.GetTrackCount();
                    for (int t = 0; t < trackCount; t++) {
                        PenTrack track = pen.GetTrack(t);
                        if (track == null || track.Points == null || track.Count <= 0) {
                            continue;
                        }

                        int tc = track.Count;
                        int step = 1;
                        if (tc > MAX_DRAW_POINTS) {
                            // 单条笔迹过长时，每条至多保留约 1500 点。
                            step = (tc + MAX_DRAW_POINTS - 1) / MAX_DRAW_POINTS;
                        }
                        // 总预算约束：当前条只拿剩余预算扣除后续最近几条预留份后的部分，不足时加大步长。
                        int minRecentReserve = Math.min(trackCount - t - 1, RESERVE_RECENT_TRACKS);
                        // Worked example: with 5 tracks, t = 3, remainingBudget = 2000 and tc =
                        // 4000, the reserve is min(1, 2) = 1 and shareMax = 500. denom is then 500
                        // and budgetStep = ceil(4000 / 500) = 8, which beats the cap step of 3.
                        // That gives 500 strided points plus the end point.
                        int shareMax = remainingBudget - minRecentReserve * MAX_DRAW_POINTS;
                        if (shareMax < MAX_DRAW_POINTS) {
                            // When shareMax is zero or negative, denom becomes 2, so the stroke
                            // shrinks to roughly two points plus its end instead of dividing by
                            // zero.
                            int denom = Math.max(shareMax, RESERVE_RECENT_TRACKS);
                            int budgetStep = (tc + denom - 1) / denom;
                            if (budgetStep > step) {
                                step = budgetStep;
                            }
                        }

                        int outCount = 0;
                        int stridedPoints = (tc + step - 1) / step;
                        // The +1 leaves room for the end point appended after the strided loop.
                        if (mXBuffer == null || mXBuffer.length < stridedPoints + 1) {
                            int needed = Math.max(stridedPoints + 1, 256);
                            mXBuffer = new float[needed];
                            mYBuffer = new float[needed];
                        }

                        for (int i = 0; i < tc; i += step) {
                            PenPoint p = track.Points[i];
                            // Null points are skipped, so outCount can end up below stridedPoints.
                            if (p == null) continue;
                            mXBuffer[outCount] = p.x;
                            mYBuffer[outCount] = p.y;
                            outCount++;
                        }
                        // 抽点时补上轨迹终点，避免“尾巴”被裁成短线。
                        if (step > 1 && track.Points[tc - 1] != null) {
                            PenPoint lp = track.Points[tc - 1];
                            mXBuffer[outCount] = lp.x;
                            mYBuffer[outCount] = lp.y;
                            outCount++;
                        }
                        if (outCount < 1) continue;

                        GL2JNILib.drawLines(
                                mXBuffer,
                                mYBuffer,
                                outCount,
                                track.PenWidth, track.PenColor,
                                mTipLengthPx);

                        // The budget is charged with the points actually sent, including the
                        // appended end point.
                        remainingBudget -= outCount;
                    }
                } finally {
                    pen.Unlock();
                }
            } catch (Throwable t) {
                Log.e(TAG, "draw annotation frame failed", t);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mWidth = width;
            mHeight = height;
            mRatio = (float) mWidth / mHeight;
            applyCoordBase(width, height, getWidth(), getHeight(), "onSurfaceChanged");
        }

        /**
         * 表面或视图尺寸变化时，按新的表面宽高与视图宽高重新初始化原生层坐标系。
         */
        private void applyCoordBase(int sw, int sh, int vw, int vh, String from) {
            // Skips the update until the view has been laid out, so init never receives a zero
            // view size.
            if (vw <= 0 || vh <= 0) {
                return;
            }
            if (vw == mCoordW && vh == mCoordH && sw == mCoordSw && sh == mCoordSh) {
                return;
            }
            mCoordW = vw;
            mCoordH = vh;
            mCoordSw = sw;
            mCoordSh = sh;
            GL2JNILib.init(sw, sh, vw, vh);
            try {
                // Logging failures are swallowed so they cannot undo or interrupt the coordinate
                // setup that has already been done.
                FileLogger.getInstance(getContext()).log(TAG,
                        "GL coord base: from=" + from
                                + " surface=" + sw + "x" + sh
                                + " view=" + vw + "x" + vh
                                + " mismatch=" + (sw != vw || sh != vh));
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int w = getWidth();
            int h = getHeight();
            // Before layout, the view size falls back to the last surface size, or to 1x1 if there
            // is none yet.
            if (w <= 0 || h <= 0) {
                w = mSurfaceWidth > 0 ? mSurfaceWidth : 1;
                h = mSurfaceHeight > 0 ? mSurfaceHeight : 1;
            }
            // Calls init directly, so the cached sizes are cleared: the next applyCoordBase then
            // sets the real surface and view sizes again, even when they did not change.
            GL2JNILib.init(w, h, w, h);
            mCoordW = mCoordH = mCoordSw = mCoordSh = 0;
        }
    }

    /**
	 * Make the drawing surface transparent.<br> 
	 * setEGLConfigChooser and setZOrderOnTop are to set the transparent.
	 */
	private void setTranslucent() {
		// Requests 8-bit RGBA with a 16-bit depth buffer and no stencil; the alpha channel is what
		// allows transparent pixels.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Puts the surface above the window so the strokes show over the content beneath it.
		setZOrderOnTop(true);
	}

    public void setPen(Pen pen) {
    	mPen = pen;
    }

	/**
	 * 多重采样 EGL 配置选择器，失败时退回无多重采样的配置。
	 */
	@SuppressWarnings("unused")
	private static class MsaaConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private final int mSamples;

		MsaaConfigChooser(int samples) {
			mSamples = samples;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Tries a multisampled config first, and falls back to the plain RGBA/depth spec if
			// none matches or the sample count is 0.
			if (mSamples > 0) {
				int[] msaaSpec = new int[]{
						EGL10.EGL_RED_SIZE, 8,
						EGL10.EGL_GREEN_SIZE, 8,
						EGL10.EGL_BLUE_SIZE, 8,
						EGL10.EGL_ALPHA_SIZE, 8,
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_SAMPLE_BUFFERS, 1,
						EGL10.EGL_SAMPLES, mSamples,
						EGL10.EGL_NONE
				};
				EGLConfig cfg = tryChoose(egl, display, msaaSpec);
				if (cfg != null) {
					return cfg;
				}
			}
			int[] fallback = new int[]{
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_NONE
			};
			return tryChoose(egl, display, fallback);
		}

		private EGLConfig tryChoose(EGL10 egl, EGLDisplay display, int[] attrs) {
			try {
				int[] num = new int[1];
				// The first call passes a null array only to learn how many configs match.
				if (!egl.eglChooseConfig(display, attrs, null, 0, num) || num[0] <= 0) {
					return null;
				}
				// At most 16 configs are fetched, and the first match is returned.
				int max = Math.min(num[0], 16);
				EGLConfig[] configs = new EGLConfig[max];
				if (egl.eglChooseConfig(display, attrs, configs, max, num) && num[0] > 0) {
					return configs[0];
				}
			} catch (Throwable t) {
				// Any EGL exception is logged and treated as no match, so the caller moves on to
				// its fallback.
				Log.w(TAG, "choose EGL config failed", t);
			}
			return null;
		}
	}
}
