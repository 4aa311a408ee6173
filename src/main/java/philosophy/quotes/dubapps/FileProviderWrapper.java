/*
 * Exposes the support library FileProvider under this package's class name.
 */
package philosophy.quotes.dubapps;

import android.support.v4.content.FileProvider;

@SuppressWarnings("unused")
public class FileProviderWrapper extends FileProvider {}
