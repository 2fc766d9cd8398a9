// Stand-in for the cache library's XpscacheBizMetafield (not served by any registry).
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Fields of the cache library's own queries. Naming rule: the constant in lowerCamelCase.
 */
public interface XpscacheBizMetafield {

    /** Query parameter holding the yard models (a list of XpsYardModel). */
    MetafieldId YRDM = MetafieldIdFactory.valueOf("yrdm");
}
