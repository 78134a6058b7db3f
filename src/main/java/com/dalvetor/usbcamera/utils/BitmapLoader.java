/*
 * Decodes image files into Bitmaps on one low-priority background thread and posts the results to
 * ImageViews on the main thread. Full-resolution loads are rotated by their EXIF orientation and
 * cached by path. They follow a latest-request-wins rule: each call takes a new sequence number,
 * and work whose number is no longer sLatestSeq is skipped or not shown. Sampled loads are cached
 * separately, keyed by path, size and pixel format, and are never cancelled. onReady runs on the
 * main thread after a background decode, or at once on the calling thread for invalid input or a
 * cache hit.
 */
package com.dalvetor.usbcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片加载器: 单线程后台解码, 原图与采样图分别缓存.
 */
public final class BitmapLoader {

    private static final int CACHE_MAX_BYTES = 6 * 1024 * 1024;        // 6MB 采样缓存
    private static final int FULL_CACHE_MAX_BYTES = 160 * 1024 * 1024; // 160MB 原图缓存

    /**
     * Entries are sized by getByteCount, so the limit is in bytes. A 4000x3000 ARGB_8888 image
     * costs 48,000,000 bytes, so about three such images fit.
     */
    private static final LruCache<String, Bitmap> sFullCache = new LruCache<String, Bitmap>(FULL_CACHE_MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * A 320x180 RGB_565 sample costs 115,200 bytes, so many thumbnails fit in this cache.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(CACHE_MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * sSeq hands out request numbers. sLatestSeq holds the only number whose full load may still
     * be displayed, and it is volatile so the loader thread sees updates made on the caller's
     * thread.
     */
    private static final AtomicInteger sSeq = new AtomicInteger(0);
    private static volatile int sLatestSeq = 0;

    /**
     * The most recently queued full-load task. A newer request or cancelPending uses it to take
     * that task off the queue if it has not started.
     */
    private static volatile Runnable sPendingTask = null;

    /**
     * One thread with an unbounded queue, so decodes run one at a time in submission order. Full
     * and sampled loads share this queue.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BitmapLoader");
                    t.setPriority(4);
                    return t;
                }
            }
    );

    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private BitmapLoader() {
    }

    /**
     * 异步加载原图; 只有最新一次请求的结果会被显示.
     */
    public static int loadFullAsync(final ImageView target, final String path, final Runnable onReady) {
        final int seq = sSeq.incrementAndGet();
        sLatestSeq = seq;

        // An invalid request still advances sLatestSeq, so it also stops any earlier full load
        // from being displayed.
        if (target == null || path == null || path.length() == 0) {
            notifyReady(onReady);
            return seq;
        }

        Bitmap cachedFull = sFullCache.get(path);
        if (cachedFull != null && !cachedFull.isRecycled()) {
            if (seq == sLatestSeq) {
                target.setImageBitmap(cachedFull);
                notifyReady(onReady);
            }
            return seq;
        }

        // A removed task never runs, so its onReady is never called. A task that is already
        // running cannot be removed and is stopped by the sequence checks instead.
        Runnable old = sPendingTask;
        if (old != null) {
            try {
                sExecutor.remove(old);
            } catch (Throwable ignore) {
            }
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Skips the decode when a newer request arrived while this task waited in the
                // queue.
                if (seq != sLatestSeq) return;

                Bitmap decoded = null;
                try {
                    // Checks the cache again, since an earlier task for the same path may have
                    // filled it in the meantime.
                    Bitmap cached = sFullCache.get(path);
                    if (cached != null && !cached.isRecycled()) {
                        decoded = cached;
                    } else {
                        decoded = decodeFull(path);
                        if (decoded != null && cached == null) {
                            sFullCache.put(path, decoded);
                        }
                    }
                } catch (Throwable t) {
                    Log.e("BitmapLoader", "decodeFull failed: " + path, t);
                }

                final Bitmap result = decoded;
                sMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because a newer request may have
                        // arrived during the decode. In that case neither the image nor onReady is
                        // applied, although the bitmap stays cached.
                        if (seq != sLatestSeq) return;
                        if (result != null && !result.isRecycled()) {
                            target.setImageBitmap(result);
                        }
                        notifyReady(onReady);
                    }
                });
            }
        };

        sPendingTask = task;
        try {
            sExecutor.execute(task);
        } catch (Throwable t) {
            sPendingTask = null;
            Log.e("BitmapLoader", "execute load failed", t);
            notifyReady(onReady);
        }
        return seq;
    }

    public static void cancelPending() {
        // Moving sLatestSeq past every number already issued makes queued or running full loads
        // skip both display and onReady. Sampled loads are not affected.
        sLatestSeq = sSeq.incrementAndGet();
        Runnable t = sPendingTask;
        if (t != null) {
            try {
                sExecutor.remove(t);
            } catch (Throwable ignore) {
            }
        }
        sPendingTask = null;
    }

    public static void loadSampledAsync(final ImageView target, final String path,
                                        int reqWidth, int reqHeight,
                                        final boolean rgb565,
                                        final Runnable onReady) {
        if (target == null || path == null || path.length() == 0) {
            notifyReady(onReady);
            return;
        }
        // A request for a 320x180 RGB_565 thumbnail gets the key path + "|320x180|565".
        final String key = path + "|" + reqWidth + "x" + reqHeight + (rgb565 ? "|565" : "|8888");
        Bitmap cached = sCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            notifyReady(onReady);
            return;
        }

        // The defaults are applied after the key is built. A request for 0x0 therefore decodes at
        // the same size as one for 1920x1080 but is cached under a different key.
        final int maxW = (reqWidth <= 0) ? 1920 : reqWidth;
        final int maxH = (reqHeight <= 0) ? 1080 : reqHeight;

        // There is no sequence check here. The result is always set on target and onReady always
        // runs, even if target was reused meanwhile.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = decodeSampled(path, maxW, maxH, rgb565);
                if (bmp != null) {
                    sCache.put(key, bmp);
                }
                sMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            target.setImageBitmap(bmp);
                        }
                        notifyReady(onReady);
                    }
                });
            }
        });
    }

    public static Bitmap decodeFull(String path) {
        try {
            File f = new File(path);
            // A missing or empty file gives null instead of a decode attempt.
            if (!f.exists() || f.length() <= 0) return null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inPurgeable = false;
            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
            if (bmp == null) return null;
            int deg = readExifRotation(path);
            if (deg != 0) {
                // rotateBitmap recycles the unrotated bitmap when it produces a new one.
                bmp = rotateBitmap(bmp, deg);
            }
            return bmp;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three pure rotation values map to degrees. Mirrored orientations, a missing
            // tag or an unreadable file give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Throwable ignore) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap src, int deg) {
        if (src == null || deg == 0) return src;
        try {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
            // createBitmap may return src itself. Only a distinct copy lets src be recycled
            // without handing the caller a recycled bitmap.
            if (out != null && out != src) {
                src.recycle();
            }
            return out != null ? out : src;
        } catch (Throwable ignore) {
            return src;
        }
    }

    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight, boolean rgb565) {
        try {
            File f = new File(path);
            if (!f.exists() || f.length() <= 0) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the image dimensions and allocates no pixel memory.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);
            if (rgb565) opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = false;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Takes the rounded ratio on each axis and uses the smaller one. For 4000x3000 into 1920x1080,
     * the width gives 2.08, rounded to 2, and the height gives 2.78, rounded to 3. The minimum is
     * 2, so about 2000x1500 is decoded.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
            // Rounding can produce 0 when only one side exceeds its limit. For example, a width of
            // 100 against 300 gives 0.33, which rounds to 0.
            if (inSampleSize < 1) inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Runs the callback on the current thread and logs any exception, so a failing callback cannot
     * break the loader thread or a main-thread post.
     */
    private static void notifyReady(Runnable r) {
        if (r == null) return;
        try {
            r.run();
        } catch (Throwable t) {
            Log.e("BitmapLoader", "onReady failed", t);
        }
    }

    /**
     * Only drops the cache references. Bitmaps already set on views remain in use.
     */
    public static void clearCache() {
        sCache.evictAll();
        sFullCache.evictAll();
    }
}
