/*
 * Stand-in for com.android.support:support-vectordrawable, which no registry serves: AppCompat 28
 * only tests drawables with instanceof against this class, so the class alone is enough.
 */
package android.support.graphics.drawable;

import android.graphics.drawable.Drawable;

public abstract class VectorDrawableCompat extends Drawable {
}
