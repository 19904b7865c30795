/*
 * Shows device type names as buttons and marks one of them as chosen. A tap only reports the
 * tapped position to the OnClickCallBack set by the host. The adapter never changes the choice
 * itself, so the highlight moves only when the host calls setThisPosition and the rows are bound
 * again.
 */
package com.zennevex.utils.devlist;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennevex.ifishtank.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//这个类是添加设备中的设备类型适配器
public class DevListAdapter extends RecyclerView.Adapter<DevListAdapter.ViewHolder> {

    //用来放键值对的集合
    List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
    //设备的名称
    List<String> strList = new ArrayList<>();
    Context context;
    /**
     * Index of the highlighted row. It starts at 0, so the first row shows as chosen until a
     * caller sets another index.
     */
    private int thisPosition;
    OnClickCallBack onClickCallBack;

    //适配器构造函数
    public DevListAdapter(Context context, List<String> strList2) {
        this.context = context;
        // Keeps the caller's list rather than a copy, so changes made to it later show once the
        // adapter is notified.
        this.strList = strList2;
    }

    /**
     * 获取到底选择了哪个设备类型
     */
    public int getthisPosition() {
        return thisPosition;
    }

    /**
     * 设置设备类型的选择
     */
    public void setThisPosition(int thisPosition) {
        this.thisPosition = thisPosition;
    }

    /**
     * 这里用来接收从acitvity里面传过来的监听器
     *
     * @param onClickCallBack
     */
    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dev_name, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvName.setText("" + strList.get(position));
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured at bind time. setOnClickCallBack must be called
                // before the first tap.
                onClickCallBack.callBack(position);
            }
        });
        // Both branches set the colour and the pressed state, because a recycled holder keeps the
        // look of the row it showed last.
        if (position == getthisPosition()) {
            holder.tvName.setTextColor(Color.RED);
            holder.tvName.setPressed(true);
        } else {
            holder.tvName.setTextColor(Color.WHITE);
            holder.tvName.setPressed(false);
        }
    }

    @Override
    public int getItemCount() {
        return strList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public Button tvName;
        public EditText editText;


        public ViewHolder(View view) {
            super(view);
            tvName = (Button) view.findViewById(R.id.item_tv_name);

        }
    }


}
