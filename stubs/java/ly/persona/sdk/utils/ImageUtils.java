// Stand-in for the Persona.ly SDK's ImageUtils: sets local image files on views.
package ly.persona.sdk.utils;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class ImageUtils {
    public static void setImage(ImageView imageView, View container, String path) {
        if (path != null) imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(path).getPath()));
    }

    public static void setBackground(View view, Drawable drawable) { view.setBackground(drawable); }
}
