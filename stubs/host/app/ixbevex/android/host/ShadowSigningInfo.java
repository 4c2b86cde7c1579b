// Host stand-in: an empty Robolectric shadow, so the framework's own SigningInfo answers.
package app.ixbevex.android.host;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

/** Robolectric's own shadow answers only from setSignatures; this one lets the real class answer. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {}
