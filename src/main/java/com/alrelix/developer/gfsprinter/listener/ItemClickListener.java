package com.alrelix.developer.gfsprinter.listener;

import android.view.View;

/**
 * Row actions from the list adapters: the tapped view, the row's position, its object and the
 * action type (1 is delete).
 */
public interface ItemClickListener {

    void onItemClick(View view, int position, Object object, int type);
}
