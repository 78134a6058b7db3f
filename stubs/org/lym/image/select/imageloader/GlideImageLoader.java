/*
 * Stand-in for the picture selector's Glide image loader (the selector is not served by any
 * registry). The stand-in selector hands the pick to the platform, which shows its own
 * thumbnails, so the loader is only handed on.
 */
package org.lym.image.select.imageloader;

public class GlideImageLoader {
}
