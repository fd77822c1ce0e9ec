package io.flutter.plugins.baidu;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velvanex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's device list: icon, name and ID per row, the device being played marked "当前".
 * filter keeps the devices whose name or ID contains the text (all for empty text); the adapter's
 * empty view shows when none match.
 */
public class DeviceAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

    private final List<Device> allDevices;
    private final String currentId;

    public DeviceAdapter(List<Device> list, String currentId) {
        super(R.layout.item_device, list);
        this.allDevices = new ArrayList<>(list);
        this.currentId = currentId;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Device item) {
        holder.setText(R.id.tvItemDeviceName, item.getName());
        holder.setText(R.id.tvItemDeviceId, "ID:" + item.getCode());
        holder.setGone(R.id.tvItemCurrent, item.getCode() == null || !item.getCode().equals(currentId));
        Glide.with(holder.itemView).load(item.getIcon()).into((ImageView) holder.getView(R.id.ivItemDeviceIcon));
    }

    public void filter(String text) {
        List<Device> result = new ArrayList<>();
        for (Device device : allDevices) {
            if (text == null || text.isEmpty()
                    || (device.getName() != null && device.getName().contains(text))
                    || (device.getCode() != null && device.getCode().contains(text))) {
                result.add(device);
            }
        }
        setList(result);
    }
}
