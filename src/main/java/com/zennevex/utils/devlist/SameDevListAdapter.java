/*
 * Lists the device models of one category. Each row has its own name, while the intro text and
 * icon are shared by the whole category. The category code given to the constructor selects, in
 * onBindViewHolder, the text, the icon and the code passed to AddDeviceActivity.BuildIntent when a
 * row is tapped. The activity started from that intent carries on from there. Most categories
 * launch the same code for every row, while categories 2 and 5 choose the code by row position.
 */
package com.zennevex.utils.devlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennevex.activity.AddDeviceActivity;
import com.zennevex.ifishtank.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SameDevListAdapter extends RecyclerView.Adapter<SameDevListAdapter.ViewHolder> {
    //用来放文字的
    private List<String> sameList = new ArrayList<>();
    //设备界面设备类型的 区分
    private int type = 0;
    //用来放 键值对的集合
    List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
    private Context context;
    DevTypeClick devTypeClick;

    public SameDevListAdapter(Context context, List<String> sameList, int type) {
        this.context = context;
        this.sameList = sameList;
        this.type = type;
    }

    public void setDevTypeClick(DevTypeClick devTypeClick) {
        this.devTypeClick = devTypeClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_device_info, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only the name differs between rows. Everything below depends on the category alone,
        // except the tap codes of categories 2 and 5.
        holder.tvName.setText("" + sameList.get(position));
        // A code outside 0 to 6 matches no case, so the intro, icon and tap listener stay as the
        // inflated or recycled view left them.
        switch (type) {
            case 0:
                holder.tvIntro.setText("智能监控系统");
                holder.imageView.setImageResource(R.drawable.shebei_addicon_heixiazi);
                // The listener is set on every bind, so a recycled row's tap uses the position it
                // is bound to now.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(AddDeviceActivity.BuildIntent(context, 0));
                    }
                });
                break;
            case 1://网络摄像头
                holder.tvIntro.setText("全智能网络摄像头");
                holder.imageView.setImageResource(R.drawable.shebei_addicon_cam);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(AddDeviceActivity.BuildIntent(context, 1));
                    }
                });
                break;
            case 2://报警
                holder.tvIntro.setText("智能监控报警");
                holder.imageView.setImageResource(R.drawable.heixiazi_shebeiicon_jiare1);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first row of category 2 launches code 2 and every other row launches
                        // 22. For example, position 1 gives 22.
                        if (position == 0){
                            context.startActivity(AddDeviceActivity.BuildIntent(context,2));
                        }else {
                            context.startActivity(AddDeviceActivity.BuildIntent(context,22));
                        }
                    }
                });
                break;
            case 3:// 水泵模式
                holder.tvIntro.setText("智能水泵模式");
                holder.imageView.setImageResource(R.drawable.heixiazi_shebeiicon_shui1);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    context.startActivity(AddDeviceActivity.BuildIntent(context,3));
                    }
                });
                break;
            case 4:// 造浪模式选择
                holder.tvIntro.setText("造浪模式选择");
                holder.imageView.setImageResource(R.drawable.heixiazi_shebeiicon_shui1);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(AddDeviceActivity.BuildIntent(context, 4));
                    }
                });
                break;
            case 5:// 在线监测
                holder.tvIntro.setText("智能在线监控");
                holder.imageView.setImageResource(R.drawable.heixiazi_shebeiicon_yangqi1);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Category 5 reverses the pattern: position 0 launches 55 and any later
                        // row launches 5.
                        if (position == 0){
                            context.startActivity(AddDeviceActivity.BuildIntent(context, 55));

                        }else {
                            context.startActivity(AddDeviceActivity.BuildIntent(context, 5));
                        }
                    }
                });
                break;
            case 6:// 智能插座
                holder.tvIntro.setText("智能监控报警");
               holder.imageView.setImageResource(R.drawable.outlet_newdevice);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(AddDeviceActivity.BuildIntent(context, 6));
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return sameList.size();
    }

    /**
     * Holds the four views of one recycler_device_info row so binding does not repeat the lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvIntro;
        public ImageView imageView;
        public LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.dev_info_name);
            tvIntro = (TextView) view.findViewById(R.id.dev_info_introduction);
            imageView = (ImageView) view.findViewById(R.id.dev_info_image);
            layout = (LinearLayout) view.findViewById(R.id.Layout);
        }
    }
}
