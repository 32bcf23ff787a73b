package net.peltevel.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Robolectric's native image decoder is not safe on two threads at once: when two threads decode
 * together the JVM can abort (with -Xcheck:jni, "Using JNIEnv in the wrong thread" in
 * ImageDecoder.nCreate); a device decodes on any number of threads. activity/PictureSelectActivity
 * makes its thumbnails on its own thread while its grid makes those not made yet, so on this
 * device the media store makes one thumbnail at a time; all else is ShadowThumbnails'. Registered
 * for every test and the program's start in robolectric.properties.
 */
@Implements(MediaStore.Images.Thumbnails.class)
public class OneThumbnailAtATime extends ShadowMediaStore.ShadowImages.ShadowThumbnails {

    @Implementation
    protected static synchronized Bitmap getThumbnail(ContentResolver resolver, long id, int kind, BitmapFactory.Options options) {
        return ShadowMediaStore.ShadowImages.ShadowThumbnails.getThumbnail(resolver, id, kind, options);
    }
}
