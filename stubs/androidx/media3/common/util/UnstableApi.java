/* Stand-in for Media3's UnstableApi marker, which no registry here serves. */
package androidx.media3.common.util;

/**
 * Lacks Media3's RequiresOptIn, so no opt-in is enforced.
 */
public @interface UnstableApi {
}
