/*
 * Contract by which a view or preference receives a style descriptor together with the FontUtils
 * used to turn its font names into typefaces.
 */
package com.elvifen.library.chrome;

import com.elvifen.library.utils.FontUtils;

public interface ChromeView {
    void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
