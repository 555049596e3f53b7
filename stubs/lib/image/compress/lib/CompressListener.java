// Stand-in for image.compress.lib.CompressListener (the app's image compressor, a Luban-like library).
package image.compress.lib;

import java.io.File;

public interface CompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
