/*
 * A page callback that receives the loaded book information.
 */
package com.melvaren.app.view;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 描述：账本(店铺)信息
 */
public interface BookInfoView {

    void onBookInfoLoaded(BookInfo bookInfo);
}
