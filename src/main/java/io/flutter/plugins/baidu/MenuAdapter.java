/*
 * Binds each MenuBean in the list to one item_menu cell by putting its icon resource and its title
 * into the cell's image and text views.
 */
package io.flutter.plugins.baidu;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velvanex.android.R;

import java.util.List;

/**
 * The menu grid's cells: icon above title.
 */
public class MenuAdapter extends BaseQuickAdapter<MenuBean, BaseViewHolder> {

    public MenuAdapter(List<MenuBean> list) {
        super(R.layout.item_menu, list);
    }

    /**
     * The hide flag is not read here, so every bean left in the list is drawn as a cell.
     */
    @Override
    protected void convert(@NonNull BaseViewHolder holder, MenuBean item) {
        holder.setImageResource(R.id.ivMenuIcon, item.getIcon());
        holder.setText(R.id.tvMenuTitle, item.getTitle());
    }
}
