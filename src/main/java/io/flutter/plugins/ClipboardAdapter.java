package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velvanex.android.R;

import java.util.List;

/**
 * The clipboard history rows: the text, "复制" (hands the text to CopyOnListener) and "删除" (hands
 * the row's position to OnDeleteListener). The list is the caller's own, so its changes show after
 * a notify.
 */
public class ClipboardAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public interface CopyOnListener {
        void onCopy(String text);
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    private CopyOnListener copyOnListener;
    private OnDeleteListener onDeleteListener;

    public ClipboardAdapter(List<String> list) {
        super(R.layout.item_clipboard, list);
    }

    public void setCopyOnListener(CopyOnListener listener) {
        copyOnListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        onDeleteListener = listener;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, String item) {
        holder.setText(R.id.tvClipboardText, item);
        holder.getView(R.id.tvClipboardCopy).setOnClickListener(v -> {
            if (copyOnListener != null) copyOnListener.onCopy(item);
        });
        holder.getView(R.id.tvClipboardDelete).setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onDeleteListener != null && position >= 0) onDeleteListener.onDelete(position);
        });
    }
}
