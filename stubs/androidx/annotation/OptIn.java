/* Stand-in for androidx's OptIn (annotation-experimental), which no registry here serves. */
package androidx.annotation;

import java.lang.annotation.Annotation;

public @interface OptIn {
    Class<? extends Annotation>[] markerClass();
}
